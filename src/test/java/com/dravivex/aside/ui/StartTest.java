/*
 * Checks the splash flow. The splash registers the device, stores configuration objects, and after
 * a delay starts either the guide or the main screen. runSplash builds the splash, waits until the
 * share config is saved, then advances the main looper three seconds so the delayed start fires,
 * and returns the intent it started. The second test points the app at a local HTTP server that
 * answers logins with an HTML page. It checks that the login is tried exactly three times and that
 * the splash still moves on to the guide.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.util.Utility;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start-up registers the device, stores the configuration, and leads to the guide or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Hosts.start();
		app = RuntimeEnvironment.getApplication();
	}

	private Intent runSplash() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Hosts.await(() -> Utility.loadObj("share_config", app) != null);
		// Idling the main looper for three seconds runs posts delayed up to that long, so the
		// screen the splash schedules has been started by the time the next started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void firstUseGoesToTheGuideThenAReturningUserToTheTabs() throws Exception {
		Intent next = runSplash();
		// Registration has stored a real key, not "none", and the "whens" object is saved
		// alongside it.
		assertNotEquals("none", Preferences.getKey());
		assertNotNull(Utility.loadObj("whens", app));
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
		ViewPager pages = (ViewPager) guide.findViewById(R.id.pager);
		// Moving to the second page is what shows an enter button. Each child is checked and only
		// a visible button is clicked, because which child holds the current page is not fixed.
		pages.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pages.getChildCount(); i++) {
			View enter = pages.getChildAt(i).findViewById(R.id.iv_enter);
			if (enter.getVisibility() == View.VISIBLE)
				enter.performClick();
		}
		next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// The main screen's pager and tab group agree: four pages and four tab buttons.
		assertEquals(4, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(4, ((RadioGroup) main.findViewById(R.id.rg_title)).getChildCount());

		// A second splash run in the same app, after the guide has been passed, goes straight to
		// the main screen.
		next = runSplash();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	/** A login answered by a page that is not JSON (a gateway's error page) is tried three times in all; the splash still moves on. */
	@Test
	public void aLoginAnsweredWithAPageIsNotTriedForever() throws Exception {
		AtomicInteger logins = new AtomicInteger();
		// Bound to loopback on port 0, so the system picks a free port that is read back below.
		HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		gateway.createContext("/", ex -> {
			byte[] body = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
			// Every answer has status 200, so only the body tells the app something is wrong.
			// Login requests are counted and get the HTML page. Registration is forwarded to the
			// stub server so the device still gets a key, and every other path gets the page too.
			if (ex.getRequestURI().getPath().endsWith("account/login"))
				logins.incrementAndGet();
			else if (ex.getRequestURI().getPath().endsWith("account/registerandroid"))
				try {
					body = Hosts.call(null, "account/registerandroid", new JSONObject()).toString().getBytes(StandardCharsets.UTF_8);
				} catch (Exception e) {
					throw new IOException(e);
				}
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		gateway.start();
		try {
			HttpRequestHelper.BASE_URL = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/";
			Robolectric.buildActivity(SplashActivity.class).setup();
			// After the third login, waits another 1.5 seconds and checks the count is still
			// three, so a fourth try in that time would have failed the test.
			Hosts.await(() -> logins.get() >= 3);
			Hosts.settle(1500);
			assertEquals(3, logins.get());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals(GuideActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// Stopped in finally so the gateway's port is freed even when an assertion fails.
			gateway.stop(0);
		}
	}
}
