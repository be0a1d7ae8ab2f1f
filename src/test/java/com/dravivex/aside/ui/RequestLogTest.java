/*
 * Checks the debug request log, which shows, day by day, the POSTs the app made. The test causes a
 * registration POST on first start and a user/saveconfig POST through silence mode, then opens
 * today's day and reads its rows. It expects saveconfig as the newest row, a registration row
 * somewhere in the list, and no row for the user_config GET. Only the visibility of ll_log depends
 * on Preferences.DEBUG; DaysActivity is built straight from an intent, so the rest of the test
 * runs in either build.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.log.DaysActivity;
import com.dravivex.aside.log.LogsActivity;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request log: the POSTs the app made, by day, newest first; the entry shows only in debug builds. */
@RunWith(RobolectricTestRunner.class)
public class RequestLogTest {

	@Before
	public void setUp() throws Exception {
		Hosts.start();
	}

	@Test
	public void theLogListsThePostsOfTheDayNewestFirst() throws Exception {
		// the first start registers (POST) and reads the user config (GET)
		SettingActivity s = MeTab.settings(MeTab.main());
		assertEquals(Preferences.DEBUG ? View.VISIBLE : View.GONE, s.findViewById(R.id.ll_log).getVisibility());
		s.findViewById(R.id.ll_set_silence_mode).performClick();
		// Choosing radio2 stores silence mode 3 asynchronously; this is the POST expected at the
		// top of the log.
		Robolectric.buildActivity(SetSilenceModeActivity.class, MeTab.started(SetSilenceModeActivity.class)).setup().get()
				.findViewById(R.id.radio2).performClick();
		Hosts.await(() -> Preferences.getSilenceModeCheckId() == 3);

		// the entry's own intent, as a debug build opens it
		DaysActivity days = Robolectric.buildActivity(DaysActivity.class, new Intent(s, DaysActivity.class)).setup().get();
		// The day list has no id, so it is taken as the first child of the content view.
		ListView dayList = (ListView) ((ViewGroup) days.findViewById(android.R.id.content)).getChildAt(0);
		// The pattern and Locale.CHINA must give the same string the adapter stores for each day.
		// The loop has no bound, so if today is missing, getItem runs past the end and throws.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
		int d = 0;
		while (!today.equals(dayList.getAdapter().getItem(d)))
			d++;
		dayList.performItemClick(null, d, d);
		// The day screen's intent is taken from the application's shadow rather than from the days
		// activity.
		Intent day = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(today, day.getStringExtra("day"));

		LogsActivity logs = Robolectric.buildActivity(LogsActivity.class, day).setup().get();
		ListView list = ((PullToRefreshListView) logs.findViewById(R.id.lv_timeline)).getRefreshableView();
		// The list shows the pull-to-refresh header, so the adapter is unwrapped to make index 0
		// the first log row.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Row 0 is the newest, so the most recent POST must be the silence-mode save.
		assertTrue(text(rows, 0, list).endsWith(" [formal] user/saveconfig"));
		boolean registered = false;
		for (int i = 0; i < rows.getCount(); i++) {
			registered |= text(rows, i, list).endsWith(" [formal] account/registerandroid");
			// GETs never appear, so no row may mention the user config read made at start.
			assertFalse(text(rows, i, list).contains("user/user_config"));
		}
		assertTrue(registered);
	}

	private static String text(ListAdapter rows, int i, ListView list) {
		// Each row view is built fresh from the adapter, so nothing depends on which rows are on
		// screen.
		return ((TextView) rows.getView(i, null, list).findViewById(R.id.info)).getText().toString();
	}
}
