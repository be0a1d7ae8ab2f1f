/*
 * Covers comments and replies sent from the thread detail, from both reply editors and from the
 * activity center, the emoji panel, and the checks that refuse a send. Other users and their
 * threads are made on fresh devices through the Hosts and Threads calls, and the screens are then
 * opened as the user setUp started. Each send is checked both in the screen's list and in the
 * server's own comment list; the refusal tests read the toast through toastAfter and then confirm
 * the server list is unchanged.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.DynamicAdapter;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Comment;

import java.text.MessageFormat;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Comment, reply, reply from the activity center; the emoji input; the checks before sending. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	private Application app;
	private String me;

	@Before
	public void setUp() throws Exception {
		me = Threads.startApp();
		app = RuntimeEnvironment.getApplication();
	}

	/** Text typed into the box: the cursor stays after it. */
	private static void type(Activity a, int box, String text) {
		EditText e = (EditText) a.findViewById(box);
		e.setText(text);
		// The emoji test inserts at the cursor and deletes before it, so the cursor must follow
		// the text: "好" then an emoji gives "好" followed by the emoji.
		e.setSelection(e.length());
	}

	private static String toastAfter(Runnable click) {
		// Clearing old toasts first means a click that shows no toast returns null instead of an
		// earlier message.
		ShadowToast.reset();
		click.run();
		// Idling runs work posted by the click, so a toast shown from posted code is also caught.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aCommentAndAReplyToACommentAreSentAndListed() throws Exception {
		String other = Hosts.newDevice();
		int id = Threads.post(other, "thread/post", "说说看").getInt("id");
		Threads.comment(Hosts.newDevice(), id, "沙发");
		DetailActivity a = Threads.open(me, id);
		type(a, R.id.send_comment, "我来评论");
		a.findViewById(R.id.btn_send).performClick();
		// The adapter counts one row more than there are comments, so a count of 3 means both
		// comments are in the list.
		Hosts.await(() -> Threads.comments(a).getCount() - 1 == 2);
		assertEquals("我来评论", Threads.comments(a).getItem(1).getContent());
		assertEquals("2", ((TextView) a.findViewById(R.id.tv_comment_cnt)).getText().toString());
		assertEquals("", ((EditText) a.findViewById(R.id.send_comment)).getText().toString());
		// The server list joins comment texts with a "|" after each one, oldest first.
		assertEquals("沙发|我来评论|", Threads.serverComments(other, id));

		Threads.row(a, 0).findViewById(R.id.btn_reply).performClick();
		ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		ReplyEditActivity r = Robolectric.buildActivity(ReplyEditActivity.class, next.intent).setup().get();
		// Row 0 is floor 1, which the reply title names.
		assertEquals("回复：1楼", r.getActionBar().getTitle().toString());
		type(r, R.id.et_comment, "同意");
		shadowOf(r).clickMenuItem(R.id.action_menu_send);
		Hosts.await(r::isFinishing);
		// The reply editor's result is handed back to the detail screen by hand, which is what
		// makes it add the reply to its list.
		shadowOf(a).receiveResult(next.intent, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		assertEquals("回复 1楼：同意", Threads.comments(a).getItem(2).getContent());
		assertEquals("沙发|我来评论|回复 1楼：同意|", Threads.serverComments(other, id));
	}

	@Test
	public void aReplyFromTheActivityCenterAnswersTheComment() throws Exception {
		int id = Threads.post(me, "thread/post", "我的帖子").getInt("id");
		String other = Hosts.newDevice();
		Threads.comment(other, id, "问一句");
		MyDynamicActivity center = Robolectric.buildActivity(MyDynamicActivity.class,
				new Intent(app, MyDynamicActivity.class).putExtra("cntComment", 1)).setup().get();
		Hosts.await(() -> rows(center.getWindow().getDecorView()) != null);
		ListView rows = rows(center.getWindow().getDecorView());
		// The first row shows the other user's comment on the user's own thread.
		assertEquals("问一句", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_action_message)).getText().toString());
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_dynamic_action).performClick();
		ShadowActivity.IntentForResult next = shadowOf(center).getNextStartedActivityForResult();
		ReplyDynamicEditActivity r = Robolectric.buildActivity(ReplyDynamicEditActivity.class, next.intent).setup().get();
		type(r, R.id.et_comment, "回答你");
		shadowOf(r).clickMenuItem(R.id.action_menu_send);
		Hosts.await(r::isFinishing);
		assertTrue(shadowOf(r).getResultIntent().getBooleanExtra("is_need_refresh_comment", false));
		assertEquals("问一句|回答你|", Threads.serverComments(other, id));
	}

	/** The activity center's list that has rows. */
	private static ListView rows(View v) {
		// Depth-first search for the first ListView backed by a DynamicAdapter with at least one
		// row; it returns null until the rows have loaded, which is what the await above waits on.
		if (v instanceof ListView && ((ListView) v).getAdapter() instanceof DynamicAdapter && ((ListView) v).getAdapter().getCount() > 0)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = rows(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	@Test
	public void anEmojiPickedInThePanelLandsInTheCommentBoxAndBackspaceTakesItOut() throws Exception {
		DetailActivity a = Threads.open(me, Threads.post(Hosts.newDevice(), "thread/post", "表情").getInt("id"));
		type(a, R.id.send_comment, "好");
		a.findViewById(R.id.btn_emoji).performClick();
		// Time is advanced 600 ms so the delayed showing of the panel has happened before it is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		View panel = a.findViewById(R.id.emoji_frame);
		assertEquals(View.VISIBLE, panel.getVisibility());
		GridView grid = (GridView) panel.findViewById(R.id.Emoji_GridView);
		String shown = ((TextView) grid.getAdapter().getView(3, null, grid).findViewById(R.id.emoji_icon)).getText().toString();
		// The emoji shown at grid position 3 is the one clicked, so the box must end with that
		// exact text.
		grid.performItemClick(null, 3, 3);
		EditText box = (EditText) a.findViewById(R.id.send_comment);
		assertEquals("好" + shown, box.getText().toString());
		panel.findViewById(R.id.emojis_backspace).performClick();
		assertEquals("好", box.getText().toString());
	}

	@Test
	public void emptyAndOverLongCommentsAreRefusedBeforeAnythingIsSent() throws Exception {
		String other = Hosts.newDevice();
		int id = Threads.post(other, "thread/post", "规则").getInt("id");
		int cid = Threads.comment(other, id, "楼一");
		DetailActivity a = Threads.open(me, id);
		View send = a.findViewById(R.id.btn_send);
		String empty = a.getString(R.string.send_msg_no_content);
		assertEquals(empty, toastAfter(send::performClick));
		type(a, R.id.send_comment, "\n\n");
		assertEquals(empty, toastAfter(send::performClick));
		// 140 copies of one CJK character make the text exactly at the limit; with one more
		// character it is one over, and the message is formatted with that count of 1.
		String limit = new String(new char[140]).replace('\0', '字'); // each CJK character counts 1
		type(a, R.id.send_comment, limit + "多");
		assertEquals(MessageFormat.format(a.getString(R.string.overtop_edit_limited), 1), toastAfter(send::performClick));
		// After a short wait the server still holds only the first comment, so the refused sends
		// never reached it.
		Hosts.settle(300);
		assertEquals("楼一|", Threads.serverComments(other, id));
		type(a, R.id.send_comment, limit);
		send.performClick();
		// A text exactly at the limit is accepted and shows up as a second comment.
		Hosts.await(() -> Threads.comments(a).getCount() - 1 == 2);

		Comment c = Threads.comments(a).getItem(0);
		assertEquals(cid, c.getId());
		ReplyEditActivity r = Robolectric.buildActivity(ReplyEditActivity.class, new Intent(app, ReplyEditActivity.class).putExtra("comment", c)).setup().get();
		// Both editors do their own empty and length checks, with their own messages, before
		// anything is sent.
		assertEquals("回复内容为空!", toastAfter(() -> shadowOf(r).clickMenuItem(R.id.action_menu_send)));
		type(r, R.id.et_comment, limit + "多");
		assertEquals("字数超过限制!", toastAfter(() -> shadowOf(r).clickMenuItem(R.id.action_menu_send)));
		ReplyDynamicEditActivity d = Robolectric.buildActivity(ReplyDynamicEditActivity.class,
				new Intent(app, ReplyDynamicEditActivity.class).putExtra("url", Hosts.server.url() + "thread/" + id + "/replycomment?commentid=" + cid)).setup().get();
		assertEquals("回复内容为空!", toastAfter(() -> shadowOf(d).clickMenuItem(R.id.action_menu_send)));
		Hosts.settle(300);
		// A refused send leaves both editors open.
		assertFalse(r.isFinishing() || d.isFinishing());
		// Only the comment at the limit was added; nothing sent from the editors reached the
		// server.
		assertEquals("楼一|" + limit + "|", Threads.serverComments(other, id));
	}

	@Test
	public void whenTheServerForbidsCommentingTheBoxesSayWhyAndSendNothing() throws Exception {
		// the server bars a user whose threads others keep reporting
		while (Hosts.call(me, "user_info/my_privilege", null).getJSONObject("data").getBoolean("allow_thread_comment_post")) {
			int mine = Threads.post(me, "thread/post", "被举报").getInt("id");
			while (!Hosts.call(me, "thread/" + mine + "/info", null).getJSONObject("data").getBoolean("isremoved"))
				Hosts.call(Hosts.newDevice(), "thread/" + mine + "/accuse", new JSONObject().put("type", 1));
		}
		String why = Hosts.call(me, "user_info/my_privilege", null).getJSONObject("data").getString("thread_comment_message");
		// A non-empty reason is what makes the toast comparisons below meaningful.
		assertNotEquals("", why);
		// Starting MainActivity makes the app fetch the changed privileges, and the wait holds
		// until the app records that commenting is barred.
		Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup(); // logs in, takes the privileges
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Hosts.await(() -> !Preferences.isAlowComment());

		String other = Hosts.newDevice();
		int id = Threads.post(other, "thread/post", "禁言").getInt("id");
		int cid = Threads.comment(other, id, "楼一");
		DetailActivity a = Threads.open(me, id);
		type(a, R.id.send_comment, "想说话");
		// With the privilege off, the detail box shows the server's reason instead of sending.
		assertEquals(why, toastAfter(a.findViewById(R.id.btn_send)::performClick));
		ReplyEditActivity r = Robolectric.buildActivity(ReplyEditActivity.class,
				new Intent(app, ReplyEditActivity.class).putExtra("comment", Threads.comments(a).getItem(0))).setup().get();
		type(r, R.id.et_comment, "想回复");
		assertEquals(why, toastAfter(() -> shadowOf(r).clickMenuItem(R.id.action_menu_send)));
		Hosts.settle(300);
		assertEquals("楼一|", Threads.serverComments(other, id));
		// The first comment is still the other user's, so the screen's list did not change either.
		assertEquals(cid, Threads.comments(a).getItem(0).getId());
	}
}
