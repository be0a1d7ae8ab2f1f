/*
 * Drives MainActivity's location handling using the location client's fixed coordinates,
 * Robolectric's main-looper clock and the backend's location/where answer. setUp runs the splash
 * until share_config is saved and resets the static lastPing. Each test then sets FIXED_LAT and
 * FIXED_LON, advances the looper so that location readings arrive, and compares two things: the
 * position stored in Preferences and the city the server holds for the device.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RadioGroup;

import com.baidu.location.LocationClient;
import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.common.Preferences;
import com.dravivex.util.Utility;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainActivity's location client stores each fix and pings the geo host at most every 3 minutes; requests send the stored position. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	@Before
	public void setUp() throws Exception {
		Hosts.start();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Hosts.await(() -> Utility.loadObj("share_config", RuntimeEnvironment.getApplication()) != null);
		// The time of the last ping is static, and every test runs in this one JVM: start as a new process does.
		Field lastPing = MainActivity.class.getDeclaredField("lastPing");
		lastPing.setAccessible(true);
		lastPing.set(null, 0L);
	}

	/** The city the server places this device in, from the position it last received. */
	private static String serverCity() throws Exception {
		// Asks the backend, as this device, where it last placed it. The result is null when the
		// reply's data has no city, which is how noFixStoresAndPingsNothing detects that no ping
		// ever arrived.
		JSONObject data = Hosts.call(Preferences.getKey(), "location/where", null).getJSONObject("data");
		return data.has("city") ? data.getJSONObject("city").getString("title") : null;
	}

	@Test
	public void eachFixIsStoredAndPingedAtMostEveryThreeMinutes() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first reading uses Hosts.LAT and Hosts.LON. The test waits for both the stored
		// latitude and the server's city, which proves that the first reading was stored and
		// pinged.
		Hosts.await(() -> String.valueOf(Hosts.LAT).equals(Preferences.getLat()) && "北京".equals(serverCity()));
		assertEquals(String.valueOf(Hosts.LON), Preferences.getLon());

		// The device moves to Shanghai: the next fix, one scan span later, is stored at once,
		LocationClient.FIXED_LAT = 31.2304;
		LocationClient.FIXED_LON = 121.4737;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("31.2304", Preferences.getLat());
		assertEquals("121.4737", Preferences.getLon());
		// but not pinged within 3 minutes of the last ping;
		Hosts.settle(500);
		assertEquals("北京", serverCity());
		// what the app sends from now on carries the stored position: the people-nearby tab's list
		((RadioGroup) main.findViewById(R.id.rg_title)).getChildAt(2).performClick();
		Hosts.await(() -> "上海".equals(serverCity()));
	}

	@Test
	public void aClosedMainScreenTakesNoMoreFixes() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Hosts.await(() -> String.valueOf(Hosts.LAT).equals(Preferences.getLat()));
		main.pause().stop().destroy();
		LocationClient.FIXED_LAT = 31.2304;
		LocationClient.FIXED_LON = 121.4737;
		// After the screen is destroyed, 60 seconds of looper time cover two 30-second scan spans.
		// The stored latitude keeping its old value shows that no reading was stored.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(String.valueOf(Hosts.LAT), Preferences.getLat());
	}

	@Test
	public void noFixStoresAndPingsNothing() throws Exception {
		// NaN coordinates stand for no usable reading. The stored latitude stays "0", and the
		// server never gets a city.
		LocationClient.FIXED_LAT = Double.NaN;
		LocationClient.FIXED_LON = Double.NaN;
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Hosts.settle(500);
		assertEquals("0", Preferences.getLat());
		assertNull(serverCity());
	}
}
