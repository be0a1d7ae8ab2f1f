/*
 * Covers phone-number login from the Me tab, through the People helpers; setUp registers the
 * device before each test. People.login returns the intent of the profile screen it started, or
 * null when none was started. The tests compare the account id saved in Preferences with what the
 * server reports, and check how the Me tab changes after the main screen resumes. The last test
 * checks the third-party login button with and without the app installed.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Logging in with a phone number, from the Me tab; the WeChat button. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() throws Exception {
		People.register();
	}

	@Test
	public void phoneLoginFromTheMeTabShowsTheAccountAndOpensTheProfileOnFirstBind() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		main.findViewById(R.id.rb_me).performClick();
		View me = People.mePage(main);
		// The login row becomes visible only once the Me page has loaded, so the test waits before
		// clicking it.
		Hosts.await(() -> me.findViewById(R.id.ll_login_view).getVisibility() == View.VISIBLE);
		me.findViewById(R.id.ll_login_view).performClick();
		People.next(LoginActivity.class);

		// A fresh unique number binds for the first time, so login opens UserInfoSettingActivity
		// with the account's UserInfo as a serializable extra.
		Intent profile = People.login(People.unique("138"));
		JSONObject account = Hosts.call(Preferences.getKey(), "user_info/me", null).getJSONObject("data");
		assertEquals(account.getString("user_id"), Preferences.getAccountId());
		assertEquals(UserInfoSettingActivity.class.getName(), profile.getComponent().getClassName());
		UserInfo shown = (UserInfo) profile.getSerializableExtra("user_info");
		assertEquals(account.getString("user_name"), shown.getUserName());

		// Pausing and resuming the main screen makes the Me page read the login state again. It
		// then shows ll_login_info and hides the login row.
		c.pause().resume();
		Hosts.await(() -> me.findViewById(R.id.ll_login_info).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, me.findViewById(R.id.ll_login_view).getVisibility());
		assertEquals(account.getString("user_name"), People.text(me, R.id.tv_username));
	}

	@Test
	public void aNumberBoundBeforeLogsIntoThatAccountWithoutTheProfileScreen() throws Exception {
		String phone = People.unique("139");
		String other = Hosts.newDevice();
		// Another device logs in with the number first, so this login joins that existing account.
		// The null result below means the profile screen was not started.
		Hosts.call(other, "user/phonenumber/login", new JSONObject().put("phone_number", phone).put("country_code", "86"));

		assertNull(People.login(phone));
		assertEquals(People.id(other), Preferences.getAccountId());
	}

	@Test
	public void weChatSignsNobodyIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_wechat_login).performClick();
		// Without the app installed, the button only shows this toast and the login screen stays
		// open.
		assertEquals("未安装微信或微信版本过低.", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());

		People.installWeChat();
		login.findViewById(R.id.btn_wechat_login).performClick();
		// Once installed, the click closes the login screen. Still, 300 ms later nobody is logged
		// in.
		assertTrue(login.isFinishing());
		Hosts.settle(300);
		assertFalse(Preferences.isLogin());
	}
}
