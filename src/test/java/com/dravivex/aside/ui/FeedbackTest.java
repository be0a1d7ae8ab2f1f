/*
 * Sends feedback from the settings screen and checks the result on the server. A blank message
 * must be refused with a toast while the screen stays open. A real one must close the screen and
 * appear as the last message in the user's conversation with the system. The count taken before
 * sending keeps earlier messages out of the check.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.common.Preferences;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Feedback from the settings. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Before
	public void setUp() throws Exception {
		Hosts.start();
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() throws Exception {
		SettingActivity s = MeTab.settings(MeTab.main());
		s.findViewById(R.id.ll_feedback).performClick();
		// The click only starts FeedbackActivity; the test builds it from the intent MeTab.started
		// returns.
		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class, MeTab.started(FeedbackActivity.class)).setup().get();
		String keys = Preferences.getKey();
		// Counted before either send, so the refused blank message can also be shown to have added
		// nothing.
		int before = systemMessages(keys).length();

		// nothing written: refused on the spot, nothing sent
		((EditText) f.findViewById(R.id.feedback_et_content)).setText("   ");
		shadowOf(f).clickMenuItem(R.id.action_menu_send);
		assertEquals(f.getString(R.string.feedback_submit_nodata), ShadowToast.getTextOfLatestToast());
		assertFalse(f.isFinishing());

		String text = "附近的帖子有时不刷新 + 希望能按距离排序";
		((EditText) f.findViewById(R.id.feedback_et_content)).setText(text);
		((EditText) f.findViewById(R.id.feedback_et_contact)).setText("qq 10001");
		shadowOf(f).clickMenuItem(R.id.action_menu_send);
		// Hosts.await keeps the check from running before the send has finished.
		Hosts.await(f::isFinishing);
		assertEquals(f.getString(R.string.feedback_submit_success), ShadowToast.getTextOfLatestToast());
		// the server keeps it in the conversation with the system, after what was there before
		JSONArray sys = systemMessages(keys);
		assertEquals(before + 1, sys.length());
		// endsWith, not equals: the stored content may carry something before the user's text.
		assertTrue(sys.getJSONObject(sys.length() - 1).getString("content").endsWith(text));
	}

	private static JSONArray systemMessages(String keys) throws Exception {
		return Hosts.call(keys, "privatemessage/1/messages", null).getJSONObject("data").getJSONArray("list");
	}
}
