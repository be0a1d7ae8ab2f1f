/*
 * Static steps shared by the UI tests. They drive the app's real start screens (splash
 * registration, phone sign-in), open the main screen's Me tab, read views and list rows, and call
 * the test server directly for other users' accounts and posts. Most steps block through
 * Hosts.await until a condition holds, so Hosts.start must run first, as register does. Started
 * screens are read from Robolectric's queue of started intents. next and login take entries off
 * that queue, so calling them out of order skips or misreads a start.
 */
package com.dravivex.aside.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Thread;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Test steps the people tests share: the app's own start and login, and reading screens. */
final class People {

	/**
	 * No instances: every member is static.
	 */
	private People() {
	}

	/**
	 * Every step reads the application through this instead of keeping it, so the current test's
	 * instance is always used.
	 */
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The splash registers the device and stores the configuration, as on a first start. */
	static void register() throws Exception {
		// The server has to be running before the splash is set up, because its registration is
		// awaited right after.
		Hosts.start();
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Stored share_config is taken as the sign that registration and configuration finished.
		// The splash is not advanced past setup.
		Hosts.await(() -> Utility.loadObj("share_config", app()) != null);
	}

	/** Logs in with a phone number through LoginActivity and the SMS sign-in page; the screen it opened, or null. */
	static Intent login(String phone) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_phone_login).performClick();
		Dialog page = ShadowDialog.getLatestDialog();
		// The sign-in page is the latest dialog. Its second EditText takes the number and its
		// first Button submits, in the depth-first order that views returns.
		List<EditText> fields = views(page.getWindow().getDecorView(), EditText.class);
		fields.get(1).setText(phone);
		views(page.getWindow().getDecorView(), Button.class).get(0).performClick();
		// Waits both for the stored login and for LoginActivity to finish, so the intent read next
		// is the one started after success.
		Hosts.await(() -> Preferences.isLogin() && login.isFinishing());
		// Returns null when nothing was started.
		return shadowOf(app()).getNextStartedActivity();
	}

	/** The main screen's page for the Me tab (other tabs' rows hold some of the same ids). */
	static View mePage(MainActivity main) {
		// Finds the page by the ll_login_info it holds, not by its index in the pager. Only pages
		// the pager currently holds as children are searched.
		ViewGroup pager = (ViewGroup) main.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.ll_login_info) != null)
				return pager.getChildAt(i);
		throw new AssertionError("no Me tab");
	}

	/** Opens the main screen on the Me tab; the tab's page, once it shows the account. */
	static View meTab() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rb_me).performClick();
		View me = mePage(main);
		// The account row shows only once the user info has loaded, so this waits on it rather
		// than on the click.
		Hosts.await(() -> me.findViewById(R.id.ll_login_info).getVisibility() == View.VISIBLE);
		return me;
	}

	/** The next screen the app started, which must be of the given class. */
	static Intent next(Class<? extends Activity> screen) {
		// Unlike PostTest's next, it skips nothing: the very next queued start must be of the
		// class, and an empty queue fails too.
		Intent i = shadowOf(app()).getNextStartedActivity();
		if (i == null || !screen.getName().equals(i.getComponent().getClassName()))
			throw new AssertionError("expected " + screen.getSimpleName() + " but got " + i);
		return i;
	}

	/** The screen the given one started for a result, of the given class; earlier starts are passed over. */
	static ShadowActivity.IntentForResult nextForResult(Activity from, Class<? extends Activity> screen) {
		// Every start passed over here is removed from the queue and lost to later reads. Starts
		// with no component, such as implicit intents, never match.
		for (ShadowActivity.IntentForResult r; (r = shadowOf(from).getNextStartedActivityForResult()) != null;)
			if (r.intent.getComponent() != null && screen.getName().equals(r.intent.getComponent().getClassName()))
				return r;
		throw new AssertionError("expected " + screen.getSimpleName());
	}

	/** Presses a button of the latest AlertDialog; its listener runs from the main looper. */
	static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idling after the click lets work the listener posts run before the caller's next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pre-order and depth-first: a view comes before its children, and children come in index
	 * order. The root itself counts when it matches. login relies on this order for fields.get(1)
	 * and the first Button.
	 */
	static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> out = new ArrayList<T>();
		if (type.isInstance(root))
			out.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				out.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return out;
	}

	static String text(View root, int id) {
		// Throws ClassCastException when the view is not a TextView, and NullPointerException when
		// the id is absent.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		// Searches the whole window from the decor view, not only the content view.
		return text(screen.getWindow().getDecorView(), id);
	}

	/** A number or name no other test uses, as the server keeps its state between tests. */
	static String unique(String prefix) {
		// Keeps only the last eight decimal digits of nanoTime. For example, 123456789012 %
		// 100000000 = 56789012, so the result is the prefix followed by 56789012.
		return prefix + System.nanoTime() % 100000000L;
	}

	/** Makes WeChat an installed app, as the share and sign-in stand-ins look for it. */
	static void installWeChat() {
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// Only a bare PackageInfo with the package name is registered. The shadow package manager
		// then reports that package as installed.
		shadowOf(app().getPackageManager()).installPackage(wechat);
	}

	/** The list of a screen whose layout holds the pull-to-refresh list lv_timeline. */
	static ListView list(Activity screen) {
		// Unwraps the pull-to-refresh widget to its inner ListView. The cast fails on a screen
		// that lacks that widget.
		return ((PullToRefreshListView) screen.findViewById(R.id.lv_timeline)).getRefreshableView();
	}

	/** The ids of the threads a list shows, top down. */
	static List<Integer> threadIds(ListView list) {
		List<Integer> out = new ArrayList<Integer>();
		for (Object t : items(list))
			out.add(((Thread) t).getId());
		return out;
	}

	/** The adapter items of a list, without its header and footer rows. */
	static List<Object> items(ListView list) {
		ListAdapter a = list.getAdapter();
		List<Object> out = new ArrayList<Object>();
		// The adapter holds header rows first and footer rows last, so the loop runs from the
		// header count up to count minus footers. For example, 1 header, 2 footers and a count of
		// 8 give positions 1 to 5.
		for (int i = list.getHeaderViewsCount(); i < a.getCount() - list.getFooterViewsCount(); i++)
			out.add(a.getItem(i));
		return out;
	}

	/** Another user: a registered device that has set its name; its keys. */
	static String user(String name) throws Exception {
		// The new device's keys serve as its credentials for every later Hosts.call, so the name
		// change is made as that device.
		String keys = Hosts.newDevice();
		Hosts.call(keys, "user_info/change/username", new JSONObject().put("username", name));
		return keys;
	}

	static String id(String keys) throws Exception {
		// The server's user id, as a string, taken from the data object of user_info/me.
		return Hosts.call(keys, "user_info/me", null).getJSONObject("data").getString("user_id");
	}

	static int post(String keys, String content) throws Exception {
		// Posts as the given device at the fixed position, longitude first, with ptype 1, and
		// returns the new thread's id from the reply's data.
		return Hosts.call(keys, "thread/post", new JSONObject().put("content", content)
				.put("location", Hosts.LON + "," + Hosts.LAT).put("ptype", 1)).getJSONObject("data").getInt("id");
	}
}
