/*
 * Reports a thread and a comment through ThreadReportActivity and checks what the server does with
 * each report. Every test posts from a second device so that me, the device from Threads.startApp,
 * is never the author. The test opens the post as me, follows the started intent to the report
 * screen, and has report() confirm that the screen lists the server's own options in the server's
 * order. After a row is chosen and sent, a reported thread is hidden only from the reporter, and a
 * reported comment is removed once its report count reaches report_limit.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Reporting a thread or a comment. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	private String me;

	@Before
	public void setUp() throws Exception {
		me = Threads.startApp();
	}

	/** The report screen the intent opens, once its options have come; they are the server's, in order. */
	private static ThreadReportActivity report(Intent next, String config) throws Exception {
		// report() first checks that the intent really opens ThreadReportActivity; config then
		// selects which server list, thread or comment reasons, the rows must match.
		assertEquals(ThreadReportActivity.class.getName(), next.getComponent().getClassName());
		ThreadReportActivity r = Robolectric.buildActivity(ThreadReportActivity.class, next).setup().get();
		ListView options = (ListView) r.findViewById(R.id.lv_error_link_commit);
		JSONArray want = Hosts.call(null, config, null).getJSONArray("data");
		// The options load asynchronously, so the test waits until the count matches before it
		// compares each row's text with the description at the same index.
		Hosts.await(() -> options.getAdapter().getCount() == want.length());
		for (int i = 0; i < want.length(); i++)
			assertEquals(want.getJSONObject(i).getString("description"),
					((CheckedTextView) options.getAdapter().getView(i, null, options).findViewById(R.id.cb_item)).getText().toString());
		return r;
	}

	private static void choose(ThreadReportActivity r, int row) {
		ListView options = (ListView) r.findViewById(R.id.lv_error_link_commit);
		// Row and id are both passed as the position, and the row view is freshly built by the
		// adapter, as a real tap would supply.
		options.performItemClick(options.getAdapter().getView(row, null, options), row, row);
	}

	@Test
	public void aThreadReportedFromItsMenuIsSentAndNoLongerShownToMe() throws Exception {
		String other = Hosts.newDevice();
		int id = Threads.post(other, "thread/post", "可疑的帖子").getInt("id");
		DetailActivity a = Threads.open(me, id);
		shadowOf(a).clickMenuItem(R.id.action_menu_report);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(id, next.getIntExtra("id", 0));
		ThreadReportActivity r = report(next, "config/accuse_config");
		choose(r, 1);
		shadowOf(r).clickMenuItem(R.id.action_menu_send);
		Hosts.await(r::isFinishing);
		assertEquals("举报成功，我们会尽快处理", ShadowToast.getTextOfLatestToast());
		// The result flag is false only for the reporter and stays true for the author, so the
		// report hides the thread from me alone.
		assertFalse(Hosts.call(me, "thread/" + id + "/info", null).getBoolean("result"));
		assertTrue(Hosts.call(other, "thread/" + id + "/info", null).getBoolean("result"));
	}

	@Test
	public void aCommentReportOffersTheCommentOptionsAndSendsNothingUntilATypeIsChosen() throws Exception {
		String other = Hosts.newDevice();
		int id = Threads.post(other, "thread/post", "正常的帖子").getInt("id");
		// The comment comes from a third device, so neither me nor the thread's author wrote it.
		Threads.comment(Hosts.newDevice(), id, "难听的话");
		DetailActivity a = Threads.open(me, id);
		Threads.row(a, 0).findViewById(R.id.btn_report).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		// The report intent must carry the id of the first comment in the detail screen's adapter.
		assertEquals(Threads.comments(a).getItem(0).getId(), next.getIntExtra("comment_id", 0));
		ThreadReportActivity r = report(next, "config/accuse_comment_config");
		shadowOf(r).clickMenuItem(R.id.action_menu_send);
		assertEquals("请选择举报类型", ShadowToast.getTextOfLatestToast());
		// With no type chosen, send only shows the toast and leaves the screen open.
		assertFalse(r.isFinishing());
		// the stand-in takes a comment down at its report limit: all but one come from others
		int limit = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/config.json")), StandardCharsets.UTF_8)).getInt("report_limit");
		// Starting at 1 sends limit − 1 reports, each from a new device with type 1. With a limit
		// of 3, for example, two are sent, the comment is still listed, and the report sent from
		// the screen is the one that reaches the limit.
		for (int i = 1; i < limit; i++)
			Hosts.call(Hosts.newDevice(), "thread/" + id + "/comment/" + next.getIntExtra("comment_id", 0) + "/accuse", new JSONObject().put("type", 1));
		assertEquals("难听的话|", Threads.serverComments(other, id));
		choose(r, 0);
		shadowOf(r).clickMenuItem(R.id.action_menu_send);
		Hosts.await(r::isFinishing);
		// After that final report the server lists no comments at all for the thread.
		assertEquals("", Threads.serverComments(other, id));
	}
}
