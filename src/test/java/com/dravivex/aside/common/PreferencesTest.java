/*
 * Checks that Preferences reads and writes the same keys, in MApplication's shared preference
 * files, that other code writes directly. It also checks that those files stay separate from one
 * another. noKeyMeansRegisterFirst expects no key left over from the other tests, so it relies on
 * each Robolectric test getting a fresh application.
 */
package com.dravivex.aside.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravivex.aside.MApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void readsTheKeysThatAccountWrites() {
		// Account and UserInfo write these keys straight into mDefaultPref.
		MApplication.mDefaultPref.edit().putString("keys", "k-1").putString("account_id", "42")
				.putString("user_name", "小明").putString("device_token", "dt")
				.putLong("config_ver", 7L).putBoolean("is_first_bind", true).commit();

		// Each getter must read the key name written above; a renamed key would fail only its own
		// line.
		assertEquals("k-1", Preferences.getKey());
		assertEquals("42", Preferences.getAccountId());
		assertEquals("小明", Preferences.getUserName());
		assertEquals("dt", Preferences.getDeivceToken());
		assertEquals(7L, Preferences.getConfigVer());
		assertTrue(Preferences.isFirstBind());
	}

	@Test
	public void setKeyWritesTheKeyAccountReads() {
		Preferences.setKey("none");
		// Read back raw with getString, so setKey stores exactly the string it was given under
		// "keys".
		assertEquals("none", MApplication.mDefaultPref.getString("keys", null));
	}

	@Test
	public void noKeyMeansRegisterFirst() {
		String key = Preferences.getKey();
		// Either value means the device holds no key yet.
		assertTrue("none".equals(key) || "".equals(key));
	}

	@Test
	public void locationStringsParseAsNumbers() {
		// Callers hand these straight to Double.parseDouble, before any fix as well.
		Double.parseDouble(Preferences.getLat());
		// Even with no saved position, the getters must return text that parses; an empty string
		// would throw NumberFormatException.
		Double.parseDouble(Preferences.getLon());

		// 39.9 + "" gives "39.9", so a tolerance of 1e-9 checks that the text is stored and read
		// back unchanged.
		Preferences.saveLocationInfo(39.9 + "", 116.4 + "", System.currentTimeMillis());

		assertEquals(39.9, Double.parseDouble(Preferences.getLat()), 1e-9);
		assertEquals(116.4, Double.parseDouble(Preferences.getLon()), 1e-9);
	}

	@Test
	public void pushTopicsGoToTheFilePushServiceReads() {
		MApplication.mPushPref.edit().putString("push_topic", "t-1").commit();

		// mPushPref must be the file named push_service_preference, since that file is read here
		// by name through the application.
		assertEquals("t-1", RuntimeEnvironment.getApplication()
				.getSharedPreferences("push_service_preference", Context.MODE_PRIVATE)
				.getString("push_topic", null));
	}

	@Test
	public void badgesAreNotInTheDefaultFile() {
		// LoginInfo clears mAppBadgesPref, which must not wipe the account.
		Preferences.setKey("k-2");
		// A clear on the badges file must leave the default file, and its key, alone.
		MApplication.mAppBadgesPref.edit().clear().commit();

		assertEquals("k-2", Preferences.getKey());
		assertFalse(MApplication.mAppBadgesPref.contains("keys"));
	}
}
