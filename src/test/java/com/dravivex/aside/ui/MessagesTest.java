/*
 * Backend state is built through data, which fails the test on any reply whose result is false.
 * Screens are reached the way the app routes them: from the tip, through UrlAction links, or from
 * user pages. open takes the next started activity and builds it. rows reads what list rows
 * actually display, so the assertions compare on-screen text with server lists in order. The tests
 * cover unread counts, replies, conversation deletion with reused rows, paging of system messages,
 * empty, blocked and failed sends, and message boards.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.MyMsgFragmentAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.common.UrlAction;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Activity center, private messages, system messages and message boards, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	private Application app;
	/**
	 * Device key of the registered device, used to call the backend as "me". myId is that device's
	 * account id.
	 */
	private String keys;
	private String myId;

	@Before
	public void setUp() throws Exception {
		Hosts.start();
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(SplashActivity.class).setup();
		Hosts.await(() -> Utility.loadObj("share_config", app) != null);
		// Three seconds of looper time let the splash finish its delayed work before the started
		// activities are cleared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		shadowOf(app).clearNextStartedActivities();
		keys = Preferences.getKey();
		myId = Preferences.getAccountId();
	}

	private static JSONObject content(String text) throws Exception {
		// Every post body carries the position as a "LON,LAT" string.
		return new JSONObject().put("content", text).put("location", Hosts.LON + "," + Hosts.LAT);
	}

	private static JSONObject data(String keys, String path, JSONObject body) throws Exception {
		JSONObject reply = Hosts.call(keys, path, body);
		// The whole reply is the assertion message. optJSONObject returns null when the reply has
		// no data object, so a caller that reads a field from the result fails there.
		assertTrue(reply.toString(), reply.getBoolean("result"));
		return reply.optJSONObject("data");
	}

	private static List<String> strings(JSONArray list, String key) throws Exception {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.length(); i++)
			l.add(list.getJSONObject(i).getString(key));
		return l;
	}

	private <T extends Activity> T open(Class<T> screen) throws Exception {
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** The texts of the rows an adapter draws, read from the view ids given (the first non-empty visible one). */
	private static List<String> rows(ListAdapter adapter, ListView parent, int... ids) {
		// Header and footer views are unwrapped away, so only data rows are read.
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		List<String> l = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, parent);
			// The ids are tried in order, and the first one that is visible with non-empty text
			// wins. A row where none of them qualifies adds nothing, so the list can be shorter
			// than the adapter's count.
			for (int id : ids) {
				TextView tv = (TextView) row.findViewById(id);
				if (tv.getVisibility() == View.VISIBLE && tv.getText().length() > 0) {
					l.add(tv.getText().toString());
					break;
				}
			}
		}
		return l;
	}

	private static List<String> chat(Activity screen) {
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.listview)).getRefreshableView();
		// Chat rows show their text in either tv_content or tv_content1, and whichever one a row
		// displays is read.
		return rows(list.getAdapter(), list, R.id.tv_content, R.id.tv_content1);
	}

	private static void send(Activity screen, String text) {
		((EditText) screen.findViewById(R.id.et_comment)).setText(text);
		screen.findViewById(R.id.btn_send).performClick();
	}

	private MainActivity main() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Building MainActivity may start other activities. Clearing the queue lets open read the
		// one the test itself triggers.
		shadowOf(app).clearNextStartedActivities();
		return main;
	}

	/** The tip opens the activity center with new comments and likes, related threads, and a reply. */
	@Test
	public void activityCenterFromTheTipWithAReply() throws Exception {
		String other = Hosts.newDevice(), third = Hosts.newDevice();
		int mine = data(keys, "thread/post", content("我的帖子")).getInt("id");
		int theirs = data(other, "thread/post", content("别人的帖子")).getInt("id");
		// My comment on the neighbour's thread makes it a related thread. The neighbour's like and
		// comment on mine become new items, and the third device's comment on theirs shows up on
		// the related tab.
		data(keys, "thread/" + theirs + "/postcomment", content("我也说两句"));
		data(other, "thread/" + mine + "/like", new JSONObject());
		data(other, "thread/" + mine + "/postcomment", content("写得好"));
		data(third, "thread/" + theirs + "/postcomment", content("路过"));
		// Both the unread counts and the lists are read before any screen opens, because opening
		// the activity center clears them.
		JSONObject unread = data(keys, "message/unreadcomment", null);
		JSONObject lists = data(keys, "message/unreadcommentlist", null);

		MainActivity main = main();
		ViewPager tabs = (ViewPager) main.findViewById(R.id.pager);
		// Page 0 of the main pager holds the tip view.
		TextView tip = (TextView) tabs.getChildAt(0).findViewById(R.id.tv_new_msg);
		Hosts.await(() -> tip.getVisibility() == View.VISIBLE);
		assertEquals(unread.getString("display_text"), tip.getText().toString());
		tip.performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		// A default of -1 tells a missing extra apart from a count of zero.
		assertEquals(unread.getInt("cnt_comment"), next.getIntExtra("cntComment", -1));
		assertEquals(unread.getInt("cnt_like"), next.getIntExtra("cntLike", -1));
		assertEquals(unread.getInt("cnt_relative_thread"), next.getIntExtra("cntRelative", -1));

		MyDynamicActivity center = Robolectric.buildActivity(MyDynamicActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) center.findViewById(R.id.pager);
		MyMsgFragmentAdapter pages = (MyMsgFragmentAdapter) pager.getAdapter();
		assertEquals(0, pager.getCurrentItem()); // new comments first, with the tip on the related tab
		assertEquals(View.VISIBLE, center.findViewById(R.id.iv_new_msg_tip).getVisibility());
		ListView news = (ListView) pages.getItem(0).getView().findViewById(R.id.lv_timeline);
		ListView related = (ListView) pages.getItem(1).getView().findViewById(R.id.lv_timeline);
		// Both pages fill asynchronously. Their action texts must then match the server's list and
		// relative_thread_list in order.
		Hosts.await(() -> news.getAdapter().getCount() > 0 && related.getAdapter().getCount() > 0);
		assertEquals(strings(lists.getJSONArray("list"), "action"), rows(news.getAdapter(), news, R.id.tv_action));
		assertEquals(strings(lists.getJSONArray("relative_thread_list"), "action"), rows(related.getAdapter(), related, R.id.tv_action));
		assertEquals("写得好", rows(news.getAdapter(), news, R.id.tv_action_message).get(0));
		assertEquals("路过", rows(related.getAdapter(), related, R.id.tv_action_message).get(0));
		// Opening it confirms: the server has nothing unread any more.
		Hosts.await(() -> data(keys, "message/unreadcomment", null).getInt("cnt_comment") == 0);
		assertEquals("", data(keys, "message/unreadcomment", null).getString("display_text"));

		// The reply button of the new comment: the reply reaches the commenter's activity center.
		View row = news.getAdapter().getView(0, null, news);
		// Row 0 is the neighbour's "写得好" comment, so the reply is addressed to the neighbour.
		row.findViewById(R.id.btn_dynamic_action).performClick();
		ReplyDynamicEditActivity reply = open(ReplyDynamicEditActivity.class);
		((EditText) reply.findViewById(R.id.et_comment)).setText("谢谢");
		shadowOf(reply).clickMenuItem(R.id.action_menu_send);
		// The reply screen finishes once its send succeeds.
		Hosts.await(reply::isFinishing);
		// The reply heads the neighbour's unread list. It also follows the original comment on my
		// thread.
		JSONObject theirNews = data(other, "message/unreadcommentlist", null).getJSONArray("list").getJSONObject(0);
		assertEquals("谢谢", theirNews.getString("action_message"));
		assertEquals(Arrays.asList("写得好", "谢谢"), strings(data(keys, "thread/" + mine + "/comments", null).getJSONArray("list"), "content"));
	}

	/** A message another user sent shows in the list and the chat; a reply reaches them; the conversation is deleted. */
	@Test
	public void privateMessagesListChatAndDelete() throws Exception {
		String other = Hosts.newDevice();
		// Logging the other device in returns its account id under resultuser. It is compared with
		// the id extra of the chat screen.
		String otherId = Hosts.call(other, "account/login", new JSONObject()).getJSONObject("resultuser").getString("account_id");
		// The other user fetches a conversation with me by my account id, and then sends into it.
		int cid = data(other, "privatemessage/getconversation/" + myId, null).getInt("id");
		data(other, "privatemessage/" + cid + "/send", new JSONObject().put("content", "你好呀"));

		UrlAction.extractIntentUri(main(), UrlAction.PRIVATE_MSG);
		MyConversationListActivity conversations = open(MyConversationListActivity.class);
		ListView list = (ListView) conversations.findViewById(R.id.listview);
		Hosts.await(() -> list.getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("你好呀"), rows(list.getAdapter(), list, R.id.tv_new_msg));
		// Clicking the only conversation opens the chat with the other user's account id as its id
		// extra.
		shadowOf(list).performItemClick(0);
		PrivateMessageActivity chat = open(PrivateMessageActivity.class);
		assertEquals(otherId, chat.getIntent().getStringExtra("id"));
		Hosts.await(() -> chat(chat).size() == 1);
		assertEquals("你好呀", chat(chat).get(0));

		send(chat, "你好");
		Hosts.await(() -> chat(chat).size() == 2);
		assertEquals(Arrays.asList("你好呀", "你好"), chat(chat));
		// The other side sees both messages in the same order.
		assertEquals(Arrays.asList("你好呀", "你好"), strings(data(other, "privatemessage/" + cid + "/messages", null).getJSONArray("list"), "content"));

		// Edit, tick the conversation, delete, confirm.
		shadowOf(conversations).clickMenuItem(R.id.action_compled);
		// The first action_compled click enters edit mode. After row 0 is ticked, the second click
		// asks for confirmation, and the positive button deletes.
		View row = list.getAdapter().getView(0, null, list);
		((CheckBox) row.findViewById(R.id.cb)).setChecked(true);
		shadowOf(conversations).clickMenuItem(R.id.action_compled);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hosts.await(() -> list.getAdapter().getCount() == 0);
		// The deletion removes the conversation for me only, and the other user still has theirs.
		assertEquals(0, data(keys, "privatemessage/conversations", null).getJSONArray("list").length());
		assertEquals(1, data(other, "privatemessage/conversations", null).getJSONArray("list").length());
	}

	/** In edit mode a row view the list reuses for another conversation shows that one's own tick; only the ticked one is deleted. */
	@Test
	public void aReusedRowShowsItsOwnConversationsTick() throws Exception {
		// Two new devices each open a conversation with me and send one message.
		for (String text : new String[] {"第一位", "第二位"}) {
			String other = Hosts.newDevice();
			int cid = data(other, "privatemessage/getconversation/" + myId, null).getInt("id");
			data(other, "privatemessage/" + cid + "/send", new JSONObject().put("content", text));
		}
		UrlAction.extractIntentUri(main(), UrlAction.PRIVATE_MSG);
		MyConversationListActivity conversations = open(MyConversationListActivity.class);
		ListView list = (ListView) conversations.findViewById(R.id.listview);
		Hosts.await(() -> list.getAdapter().getCount() == 2);
		// The displayed order is captured before editing, so the survivor can be named after the
		// deletion.
		List<String> shown = rows(list.getAdapter(), list, R.id.tv_new_msg);

		shadowOf(conversations).clickMenuItem(R.id.action_compled);
		View row = list.getAdapter().getView(0, null, list);
		((CheckBox) row.findViewById(R.id.cb)).setChecked(true);
		// scrolled away and back: the same view shows the other conversation, then the first again
		assertFalse(((CheckBox) list.getAdapter().getView(1, row, list).findViewById(R.id.cb)).isChecked());
		// The ticked row's view is passed back as convertView for position 1 and then for position
		// 0. The tick must follow the conversation rather than the view, so it is clear for 1 and
		// set again for 0.
		assertTrue(((CheckBox) list.getAdapter().getView(0, row, list).findViewById(R.id.cb)).isChecked());
		shadowOf(conversations).clickMenuItem(R.id.action_compled);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hosts.await(() -> list.getAdapter().getCount() == 1);
		// Only row 0 was ticked, so the second conversation is the one left.
		assertEquals(shown.subList(1, 2), rows(list.getAdapter(), list, R.id.tv_new_msg));
	}

	/** The newest page of system messages, older ones on a pull, and a message written to the system. */
	@Test
	public void systemMessagesReadOlderPagesAndWrite() throws Exception {
		// 25 messages go to conversation 1, the one the system-message screen shows, which is
		// enough to fill two pages.
		for (int i = 1; i <= 25; i++)
			data(keys, "privatemessage/1/send", new JSONObject().put("content", "第" + i + "条"));
		List<String> all = new ArrayList<>();
		JSONObject p1 = data(keys, "privatemessage/1/messages", null);
		// Page 2 is requested with p=2 and the searchid of page 1. Its older messages are placed
		// first, so all is in chronological order.
		JSONObject p2 = data(keys, "privatemessage/1/messages?p=2&sid=" + p1.getInt("searchid"), null);
		all.addAll(strings(p2.getJSONArray("list"), "content"));
		all.addAll(strings(p1.getJSONArray("list"), "content"));

		UrlAction.extractIntentUri(main(), UrlAction.SYSTEM_MSG);
		SystemMessageActivity screen = open(SystemMessageActivity.class);
		Hosts.await(() -> chat(screen).size() > 0);
		// The screen first shows only the newest page.
		assertEquals(strings(p1.getJSONArray("list"), "content"), chat(screen));
		((PullToRefreshListView) screen.findViewById(R.id.listview)).setRefreshing();
		// A pull loads the older page above it. A second pull finds nothing older and shows the
		// "无更多记录" toast.
		Hosts.await(() -> chat(screen).size() > p1.getJSONArray("list").length());
		assertEquals(all, chat(screen));
		((PullToRefreshListView) screen.findViewById(R.id.listview)).setRefreshing();
		assertEquals("无更多记录", ShadowToast.getTextOfLatestToast());

		send(screen, "你好，系统");
		Hosts.await(() -> chat(screen).contains("你好，系统"));
		JSONArray now = data(keys, "privatemessage/1/messages", null).getJSONArray("list");
		// The message just written is the last, and newest, entry the backend lists.
		assertEquals("你好，系统", now.getJSONObject(now.length() - 1).getString("content"));
	}

	/**
	 * A chat from a user page needs login (the global switch asks for it); an empty message is not
	 * sent, in a chat or to the system; a user who blocked me cannot be written to; a failed
	 * conversation lookup closes the loading dialog and says so.
	 */
	@Test
	public void chatNeedsLoginAndRefusesEmptyOrBlockedMessages() throws Exception {
		String other = Hosts.newDevice();
		String otherId = Hosts.call(other, "account/login", new JSONObject()).getJSONObject("resultuser").getString("account_id");
		Intent page = new Intent(app, UserTimelineActivity.class).putExtra("userId", otherId);
		UserTimelineActivity user = Robolectric.buildActivity(UserTimelineActivity.class, page).setup().get();
		View write = user.findViewById(R.id.btn_send_msg);
		// Half a second lets the user page load before the write button is clicked.
		Hosts.settle(500);
		write.performClick();
		// While logged out, the write button opens LoginActivity instead of a chat, because the
		// global switch requires login.
		LoginActivity login = open(LoginActivity.class);
		login.findViewById(R.id.btn_phone_login).performClick();
		ViewGroup form = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		// The phone dialog's content holds one form. Its child 1 is the number field and child 2
		// the submit button, which are reached by position.
		form = (ViewGroup) form.getChildAt(0);
		((EditText) form.getChildAt(1)).setText("13800000000");
		form.getChildAt(2).performClick();
		Hosts.await(Preferences::isLogin);
		// The login queues activities of its own. Clearing them lets open read the chat started by
		// the second click.
		shadowOf(app).clearNextStartedActivities();

		write.performClick();
		PrivateMessageActivity chat = open(PrivateMessageActivity.class);
		assertEquals(otherId, chat.getIntent().getStringExtra("id"));
		Hosts.settle(500);
		send(chat, "");
		// An empty send only toasts. After 300 ms the other user still has no conversation, which
		// shows nothing was sent.
		assertEquals("请输入内容！", ShadowToast.getTextOfLatestToast());
		Hosts.settle(300);
		assertEquals(0, data(other, "privatemessage/conversations", null).getJSONArray("list").length());

		UrlAction.extractIntentUri(chat, UrlAction.SYSTEM_MSG);
		SystemMessageActivity system = open(SystemMessageActivity.class);
		Hosts.await(() -> chat(system).size() > 0);
		// The message count is taken before the empty send. It is the same afterwards, so nothing
		// reached the system conversation.
		int before = chat(system).size();
		send(system, "");
		assertEquals("请输入内容！", ShadowToast.getTextOfLatestToast());
		Hosts.settle(300);
		assertEquals(before, data(keys, "privatemessage/1/messages", null).getJSONArray("list").length());

		// The other user blocks me by my account id. A new chat built from the same intent then
		// shows the refusal toast and leaves send unclickable.
		data(other, "blackuser/add?base_id=" + myId, null);
		PrivateMessageActivity blocked = Robolectric.buildActivity(PrivateMessageActivity.class, chat.getIntent()).setup().get();
		Hosts.await(() -> "对方不接收你的私信".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(blocked.findViewById(R.id.btn_send).isClickable());

		// The next chat's conversation lookup fails. The network_error toast appears, and the
		// loading dialog is closed.
		HttpRequestHelper.BASE_URL = Hosts.server.url() + "nowhere/"; // the backend answers 404
		PrivateMessageActivity failed = Robolectric.buildActivity(PrivateMessageActivity.class, chat.getIntent()).setup().get();
		Hosts.await(() -> app.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(failed.loadingDialog.isShowing());
	}

	/** My board lists what others wrote on it; another user's page shows their board on its tab. */
	@Test
	public void messageBoardsMineAndAnotherUsers() throws Exception {
		String other = Hosts.newDevice(), third = Hosts.newDevice();
		String otherId = Hosts.call(other, "account/login", new JSONObject()).getJSONObject("resultuser").getString("account_id");
		// The other and third users write on my board, and the third also writes on the other
		// user's board. My board must list only the two posts addressed to me.
		data(other, "user_message_board/" + myId + "/thread/post", content("给你留言"));
		data(third, "user_message_board/" + myId + "/thread/post", content("我也留言"));
		data(third, "user_message_board/" + otherId + "/thread/post", content("给别人的留言"));
		// The server's board list is the reference for the screen, and it is newest first.
		List<String> board = strings(data(keys, "user_message_board/threadlist", null).getJSONArray("list"), "content");

		UrlAction.extractIntentUri(main(), UrlAction.MY_BOARD);
		MyboardActivity mine = open(MyboardActivity.class);
		ListView list = ((PullToRefreshListView) mine.findViewById(R.id.lv_timeline)).getRefreshableView();
		Hosts.await(() -> rows(list.getAdapter(), list, R.id.tv_content).size() == 2);
		assertEquals(board, rows(list.getAdapter(), list, R.id.tv_content));
		assertEquals(Arrays.asList("我也留言", "给你留言"), board);

		// The index extra of 1 selects the board tab of the other user's page. Only the post
		// written to that user appears there.
		Intent page = new Intent(app, UserTimelineActivity.class).putExtra("userId", otherId).putExtra("index", 1);
		UserTimelineActivity user = Robolectric.buildActivity(UserTimelineActivity.class, page).setup().get();
		ListView theirs = ((PullToRefreshListView) user.findViewById(R.id.lv_timeline)).getRefreshableView();
		Hosts.await(() -> rows(theirs.getAdapter(), theirs, R.id.tv_content).size() == 1);
		assertEquals(Arrays.asList("给别人的留言"), rows(theirs.getAdapter(), theirs, R.id.tv_content));
	}
}
