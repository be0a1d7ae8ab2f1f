/*
 * Exercises SettingActivity as opened from the Me tab. It covers clearing the cache, recommending
 * the app through a share popup, saving silence mode and notification distance to the server's
 * user/user_config, and switch states that survive reopening the settings. setUp starts Hosts,
 * keeps the Application for shadow lookups and resources, and marks external storage as mounted
 * before the cache test writes a file under the path DirUtil returns. Each saved value is checked
 * three times: on the server, in Preferences, and on a freshly built screen that must show it
 * again, for example as the checked radio button, the highlighted distance row or the switch
 * state.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.MApplication;
import com.dravivex.aside.R;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Limit;
import com.dravivex.aside.entity.ShowShare;
import com.dravivex.push.PushService;
import com.dravivex.util.DirUtil;
import com.tencent.connect.share.QQShare;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings from the Me tab, silence mode and notification distance. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		Hosts.start();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void settingsClearTheCacheAndRecommendTheApp() throws Exception {
		// The file is written before the settings open, so the cache size label has something to
		// show.
		File cached = new File(DirUtil.getStoragePath(DirUtil.CACHE_PATH), "old.jpg");
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[2048]);
		}
		SettingActivity s = MeTab.settings(MeTab.main());
		// the server offers a newer release than this build: the about entry has its badge
		assertEquals(View.VISIBLE, s.findViewById(R.id.iv_new_about).getVisibility());

		TextView size = (TextView) s.findViewById(R.id.tv_cache_size);
		assertNotEquals("", size.getText().toString());
		s.findViewById(R.id.ll_clear_cache).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Hosts.await(() -> "清理完成".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cached.exists());
		// After clearing, the file is gone and the size label is empty rather than showing zero.
		assertEquals("", size.getText().toString());

		s.findViewById(R.id.ll_recommend).performClick();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		GridView grid = (GridView) pop.getContentView().findViewById(R.id.gv_share);
		int qq = 0;
		// The loop finds the first share item of type 10. If none exists, getItem runs past the
		// end and throws.
		while (((ShowShare) grid.getAdapter().getItem(qq)).getType() != 10)
			qq++;
		grid.performItemClick(null, qq, qq);
		assertFalse(pop.isShowing());
		// Sharing is recorded in QQShare.SHARED asynchronously; the last entry is the one this
		// click produced.
		Hosts.await(() -> !QQShare.SHARED.isEmpty());
		Bundle shared = QQShare.SHARED.get(QQShare.SHARED.size() - 1);
		JSONArray templates = Hosts.call(null, "config/app_config", null).getJSONObject("data").getJSONArray("recommendappshare_templates");
		// Only templates whose target is qq are checked; if the server sends none, the loop makes
		// no assertion.
		for (int i = 0; i < templates.length(); i++)
			if ("qq".equals(templates.getJSONObject(i).getString("target")))
				assertEquals(templates.getJSONObject(i).getJSONObject("template").getString("subject"), shared.getString("title"));
	}

	@Test
	public void silenceModeAndDistanceAreSavedOnTheServer() throws Exception {
		SettingActivity s = MeTab.settings(MeTab.main());
		// The key is kept so that every later user_config read asks about this same account.
		String keys = Preferences.getKey();

		s.findViewById(R.id.ll_set_silence_mode).performClick();
		Intent silence = MeTab.started(SetSilenceModeActivity.class);
		SetSilenceModeActivity mode = Robolectric.buildActivity(SetSilenceModeActivity.class, silence).setup().get();
		mode.findViewById(R.id.radio1).performClick();
		// Picking a mode closes the screen straight away, while the save runs in the background,
		// hence the wait that follows.
		assertTrue(mode.isFinishing());
		Hosts.await(() -> Preferences.getSilenceModeCheckId() == 2);
		JSONObject config = Hosts.call(keys, "user/user_config", null).getJSONObject("data").getJSONObject("config");
		assertEquals(2, config.getJSONObject("user_push_config").getInt("push_notification_type"));
		// opened again, the saved mode is checked, and checking it neither saves nor closes
		mode = Robolectric.buildActivity(SetSilenceModeActivity.class, silence).setup().get();
		assertEquals(R.id.radio1, ((RadioGroup) mode.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
		assertFalse(mode.isFinishing());

		s.findViewById(R.id.ll_set_tip).performClick();
		Intent tip = MeTab.started(TipDistanceActivity.class);
		TipDistanceActivity distance = Robolectric.buildActivity(TipDistanceActivity.class, tip).setup().get();
		ListView rows = distance.getListView();
		JSONArray offered = Hosts.call(null, "config/app_config", null).getJSONObject("data").getJSONArray("user_distances");
		// The distance rows are exactly the server's user_distances, same count and same titles in
		// order.
		assertEquals(offered.length(), rows.getAdapter().getCount());
		int last = offered.length() - 1;
		for (int i = 0; i <= last; i++)
			assertEquals(offered.getJSONObject(i).getString("title"), ((Limit) rows.getAdapter().getItem(i)).getTitle());
		// Picking row 1 requires at least two offered distances; its type must reach both
		// Preferences and the server's prefer_notification_area.
		rows.performItemClick(null, 1, 1);
		String type = offered.getJSONObject(1).getString("type");
		Hosts.await(() -> type.equals(Preferences.getTipDistanceType()));
		config = Hosts.call(keys, "user/user_config", null).getJSONObject("data").getJSONObject("config");
		assertEquals(type, config.getJSONObject("user_location_push_config").getString("prefer_notification_area"));
		// opened again, the saved row is the highlighted one
		rows = Robolectric.buildActivity(TipDistanceActivity.class, tip).setup().get().getListView();
		// The highlight is the press text colour, so exactly one row, row 1, may carry it.
		int press = app.getResources().getColor(R.color.home_tab_text_color_press);
		for (int i = 0; i <= last; i++) {
			TextView title = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.tv_child);
			assertEquals(i == 1, title.getCurrentTextColor() == press);
		}
	}

	/**
	 * Each switch keeps what the user set: the settings opened again show it. The sound switch also
	 * stops push and starts it again 2 s later: the device is connected to the broker again.
	 */
	@Test
	public void theSwitchesAreKeptAndTheSoundSwitchRestartsPush() throws Exception {
		MainActivity main = MeTab.main();
		// The topic is read before push starts so the same topic can be checked on disconnect and
		// on reconnect.
		String topic = MApplication.mPushPref.getString("push_topic", null);
		ServiceController<PushService> push = MeTab.push();

		SettingActivity s = MeTab.settings(main);
		int[] switches = {R.id.btn_switch_comment, R.id.btn_switch_newmsg, R.id.btn_switch_silence_time, R.id.btn_switch_sound};
		boolean[] was = new boolean[switches.length];
		// The loop stops one short of the end: the sound switch is handled on its own below
		// because it also restarts push. Each state is recorded before its click.
		for (int i = 0; i < switches.length - 1; i++) {
			was[i] = ((Switch) s.findViewById(switches[i])).isChecked();
			s.findViewById(switches[i]).performClick();
		}
		Switch sound = (Switch) s.findViewById(R.id.btn_switch_sound);
		was[3] = sound.isChecked();
		sound.performClick();
		// The sound preference flips as soon as the switch is clicked, before any push work
		// happens.
		assertEquals(!was[3], Preferences.isOpenSound());
		MeTab.deliver(push);
		Hosts.await(() -> !MeTab.connected(topic));
		// The main looper is advanced 2 s for the delayed restart; only after that can the
		// reconnect be awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		MeTab.deliver(push);
		Hosts.await(() -> MeTab.connected(topic));
		// The push service is destroyed before the settings are rebuilt.
		push.destroy();

		// A new SettingActivity, built without an intent, must show every switch opposite to its
		// starting state.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		for (int i = 0; i < switches.length; i++)
			assertEquals(!was[i], ((Switch) again.findViewById(switches[i])).isChecked());
	}
}
