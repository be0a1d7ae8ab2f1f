/*
 * Tests the thread detail screen against the stub server. It covers loading by id with comments in
 * pages, and the links out to the browser, topic and gallery. It also covers deleting a thread or
 * a comment after a confirm dialog, a topic owner taking a thread out of a topic, likes and
 * dislikes from the feed and from the screen, and the cases of a null extra, a removed thread and
 * an unreachable server. setUp starts the app and keeps this device's key in me, which info uses
 * for its reads. Checks compare the screen with the server's own answers, waiting with Hosts.await
 * wherever the app works asynchronously.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.CommentAdapter;
import com.dravivex.aside.adapter.TimelineAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Image;
import com.dravivex.aside.entity.Thread;
import com.dravivex.aside.topic.TopicTimelineActivity;
import com.dravivex.widget.photo.GalleryActivity;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Opening a thread, deleting, reacting. */
@RunWith(RobolectricTestRunner.class)
public class ThreadDetailTest {
	private Application app;
	private String me;

	@Before
	public void setUp() throws Exception {
		me = Threads.startApp();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void openedByLinkAThreadShowsTextPicturesLinkReferAndBothCommentPages() throws Exception {
		String owner = Hosts.newDevice(), commenter = Hosts.newDevice();
		// The owner logs in by phone so that it can create a topic; phone derives the number from
		// the device's key, so each device gets its own.
		Hosts.call(owner, "user/phonenumber/login", new JSONObject().put("country_code", "86").put("phone_number", phone(owner)));
		String title = "周末去哪" + owner.hashCode(); // topic titles are unique on the server
		int topic = Hosts.call(owner, "forum/create", new JSONObject().put("title", title).put("type", 0).put("is_open", 1))
				.getJSONObject("data").getInt("id");
		String url = "http://example.org/page", pic1 = Hosts.server.url() + "photo/a.png", pic2 = Hosts.server.url() + "photo/b.png";
		// Posted into the topic, with a link in the text and two pictures; the refer line and the
		// gallery checks below rely on all three.
		int id = Threads.post(owner, "forum/" + topic + "/thread/post", "看这里 " + url, pic1, pic2).getInt("id");
		int n = 21; // one more than a page
		int[] ids = new int[n];
		for (int i = 0; i < n; i++)
			ids[i] = Threads.comment(commenter, id, "评论" + i);
		// A third device likes comment 5, which makes it the one hot comment.
		Hosts.call(Hosts.newDevice(), "thread/" + id + "/comment/" + ids[5] + "/like", null);

		DetailActivity a = Threads.loaded(Robolectric.buildActivity(DetailActivity.class,
				new Intent(app, DetailActivity.class).putExtra("threadId", id)).setup().get());
		assertEquals("看这里 " + url, ((TextView) a.findViewById(R.id.tv_content)).getText().toString());

		// the liked comment heads the list as hot, then the first page from the first comment
		CommentAdapter list = Threads.comments(a);
		// One adapter item is not a comment, hence the minus one. The rest is the hot comment plus
		// a first page of 20.
		assertEquals(1 + 20, list.getCount() - 1);
		assertEquals("评论5", list.getItem(0).getContent());
		assertEquals("热门评论", ((TextView) Threads.row(a, 0).findViewById(R.id.tv_comment_tag)).getText().toString());
		// The full list starts again from 评论0 at index 1, after the hot copy of 评论5.
		assertEquals("评论0", list.getItem(1).getContent());
		assertEquals("全部评论", ((TextView) Threads.row(a, 1).findViewById(R.id.tv_comment_tag)).getText().toString());
		// scrolling stops at the end: the second page follows
		ListView lv = Threads.list(a);
		// Selecting the last row and then reporting the scroll as idle is what asks for the next
		// page. With 21 comments, the second page adds only 评论20, so the total becomes 1 hot + 21
		// and 评论20 sits at index n.
		lv.setSelection(lv.getCount() - 1);
		Hosts.settle(100);
		((PullToRefreshListView) a.findViewById(R.id.lv_comment)).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Hosts.await(() -> list.getCount() - 1 == 1 + n);
		assertEquals("评论20", list.getItem(n).getContent());

		// the link, the refer line and the pictures each open their screen
		View link = a.findViewById(R.id.tv_url);
		assertEquals(View.VISIBLE, link.getVisibility());
		link.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
		// The link opens the browser with the url as the intent's data.
		assertEquals(url, next.getDataString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_from).getVisibility());
		// The refer line shows the topic's title, and tapping it opens that topic by its id.
		assertEquals(title, ((TextView) a.findViewById(R.id.tv_poi)).getText().toString());
		a.findViewById(R.id.ll_from).performClick();
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(TopicTimelineActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(topic, next.getIntExtra("topicId", 0));
		View pic = a.findViewById(R.id.iv_pic);
		int w = a.getResources().getDisplayMetrics().widthPixels;
		// A touch-up at half the screen width and y=10 falls in the middle third of the picture
		// area, so the gallery opens at position 1, the second picture.
		pic.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, w / 2f, 10, 0));
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("position", -1)); // the middle third: the second picture
		@SuppressWarnings("unchecked")
		ArrayList<Image> imgs = (ArrayList<Image>) next.getSerializableExtra("image_list");
		assertEquals(pic2, imgs.get(1).getImgOriginalUrl());
		// The gallery's title counts from one, so the second picture's title starts with "2/".
		assertTrue(Robolectric.buildActivity(GalleryActivity.class, next).setup().get().getTitle().toString().startsWith("2/"));
	}

	private static void confirm() {
		// Takes the newest alert dialog, so it must be called right after the action that shows
		// it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void deletingMyThreadAsksFirstThenTheServerDropsItAndTheListIsTold() throws Exception {
		int id = Threads.post(me, "thread/post", "我的发言").getInt("id");
		DetailActivity a = Threads.open(me, id);
		Menu menu = shadowOf(a).getOptionsMenu();
		// For my own thread, only plain delete shows; the take-from-topic item stays hidden.
		assertTrue(menu.findItem(R.id.action_menu_user_can_delete).isVisible());
		assertFalse(menu.findItem(R.id.action_menu_user_can_delete_from_topic).isVisible());
		shadowOf(a).clickMenuItem(R.id.action_menu_user_can_delete);
		// After a short pause the thread is still on the server, so the delete is sent only once
		// the dialog is confirmed.
		Hosts.settle(200);
		assertFalse(info(id).getBoolean("isremoved")); // not before the answer
		confirm();
		Hosts.await(a::isFinishing);
		// The screen finishes with result code 200, which is how it tells the list that the thread
		// changed.
		assertEquals(200, shadowOf(a).getResultCode());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertTrue(info(id).getBoolean("isremoved"));
	}

	@Test
	public void onlyMyCommentOffersDeleteAndDeletingItTakesItsRowAway() throws Exception {
		String other = Hosts.newDevice();
		int id = Threads.post(other, "thread/post", "有人评论").getInt("id");
		Threads.comment(other, id, "别人的");
		Threads.comment(me, id, "我的");
		DetailActivity a = Threads.open(me, id);
		// Only my comment's row shows delete; the other poster's row has the button GONE.
		assertEquals(View.GONE, Threads.row(a, 0).findViewById(R.id.btn_delete).getVisibility());
		View mine = Threads.row(a, 1);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.btn_delete).getVisibility());
		mine.findViewById(R.id.btn_delete).performClick();
		confirm();
		// Awaited because the row goes away only after the server answers; one comment is left.
		Hosts.await(() -> Threads.comments(a).getCount() - 1 == 1);
		assertEquals("别人的", Threads.comments(a).getItem(0).getContent());
		assertEquals("别人的|", Threads.serverComments(other, id));
	}

	@Test
	public void aTopicOwnerTakesAnothersThreadOutOfTheTopicButCannotDeleteIt() throws Exception {
		Hosts.call(me, "user/phonenumber/login", new JSONObject().put("country_code", "86").put("phone_number", phone(me)));
		int topic = Hosts.call(me, "forum/create", new JSONObject().put("title", "我的话题" + me.hashCode()).put("type", 0).put("is_open", 1))
				.getJSONObject("data").getInt("id");
		String other = Hosts.newDevice();
		int id = Threads.post(other, "forum/" + topic + "/thread/post", "发在话题里").getInt("id");
		DetailActivity a = Threads.open(me, id);
		Menu menu = shadowOf(a).getOptionsMenu();
		assertFalse(menu.findItem(R.id.action_menu_user_can_delete).isVisible());
		assertTrue(menu.findItem(R.id.action_menu_user_can_delete_from_topic).isVisible());
		shadowOf(a).clickMenuItem(R.id.action_menu_user_can_delete_from_topic);
		confirm();
		Hosts.await(a::isFinishing);
		assertEquals(200, shadowOf(a).getResultCode());
		// The topic's list is now empty, but the thread's info still answers with result true, so
		// the thread itself was kept.
		assertEquals(0, Hosts.call(other, "forum/" + topic + "/threadlist", null).getJSONObject("data").getJSONArray("list").length());
		assertTrue(Hosts.call(other, "thread/" + id + "/info", null).getBoolean("result"));
	}

	@Test
	public void reactionsFromTheFeedAndFromTheThreadReachTheServerAndComeBackToTheRow() throws Exception {
		String other = Hosts.newDevice();
		int liked = Threads.post(other, "thread/post", "赞我").getInt("id");
		int disliked = Threads.post(other, "thread/post", "踩我").getInt("id");
		int opened = Threads.post(other, "thread/post", "打开我").getInt("id");
		int comment = Threads.comment(other, opened, "评论我");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		PullToRefreshListView feed = feed(main.getWindow().getDecorView());
		ListView lv = feed.getRefreshableView();
		TimelineAdapter rows = (TimelineAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		// Waits for the feed to show at least the three threads just posted.
		Hosts.await(() -> rows.getCount() >= 3);

		// Like and dislike are clicked on freshly built row views. Each count reads 1 at once,
		// before the server is checked, so the row is updated locally first.
		rows.getView(indexOf(rows, liked), null, lv).findViewById(R.id.btn_like).performClick();
		rows.getView(indexOf(rows, disliked), null, lv).findViewById(R.id.btn_dislike).performClick();
		assertEquals("1", text(rows.getView(indexOf(rows, liked), null, lv), R.id.tv_like_count));
		assertEquals("1", text(rows.getView(indexOf(rows, disliked), null, lv), R.id.tv_dislike_count));
		Hosts.await(() -> info(liked).getBoolean("is_like") && info(disliked).getBoolean("is_dislike"));

		int o = indexOf(rows, opened);
		// The list's header views shift positions, so their count is added to the adapter index.
		lv.performItemClick(null, o + lv.getHeaderViewsCount(), 0);
		ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		DetailActivity d = Threads.loaded(Robolectric.buildActivity(DetailActivity.class, next.intent).setup().get());
		assertEquals("打开我", text(d.getWindow().getDecorView(), R.id.tv_content));
		// The menu item likes the thread, and the row's button likes its only comment.
		shadowOf(d).clickMenuItem(R.id.action_menu_like);
		Threads.row(d, 0).findViewById(R.id.btn_like).performClick();
		assertEquals("1", text(d.getWindow().getDecorView(), R.id.tv_like_count));
		assertEquals("1", text(Threads.row(d, 0), R.id.tv_like_count));
		Hosts.await(() -> info(opened).getBoolean("is_like")
				&& Hosts.call(me, "thread/" + opened + "/comments", null).getJSONObject("data").getJSONArray("list").getJSONObject(0).getBoolean("is_like"));
		assertEquals(comment, Hosts.call(me, "thread/" + opened + "/comments", null).getJSONObject("data").getJSONArray("list").getJSONObject(0).getInt("id"));
		// Home finishes the screen with a result. Passing that result back to the main screen is
		// what marks the feed's row liked and shows its count as 1.
		shadowOf(d).clickMenuItem(android.R.id.home);
		assertTrue(d.isFinishing());
		shadowOf(main).receiveResult(next.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		assertTrue(rows.getItem(o).isLike());
		assertEquals("1", text(rows.getView(o, null, lv), R.id.tv_like_count));
	}

	@Test
	public void noThreadARemovedOneAndAHiddenPostersPageOpenAsTheyShould() throws Exception {
		// a thread extra without a value: the screen closes
		DetailActivity none = Robolectric.buildActivity(DetailActivity.class,
				new Intent(app, DetailActivity.class).putExtra("thread", (Serializable) null)).create().get();
		assertTrue(none.isFinishing());

		// a thread removed since, opened by its id alone: its notice, and no comment box
		int gone = Threads.post(me, "thread/post", "很快删掉").getInt("id");
		// Deleted on the server, then opened by id alone: the screen shows the content the
		// server's info returns, and it hides the comment bar.
		Hosts.call(me, "thread/" + gone + "/delete", new JSONObject());
		DetailActivity a = Threads.loaded(Robolectric.buildActivity(DetailActivity.class,
				new Intent(app, DetailActivity.class).putExtra("threadId", gone)).setup().get());
		assertEquals(info(gone).getString("content"), text(a.getWindow().getDecorView(), R.id.tv_content));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ll_bottom_comment).getVisibility());

		// a poster who lets no one open their page, the thread as the feed holds it, the server out of reach
		int id = Threads.post(Hosts.newDevice(), "thread/post", "别看我主页").getInt("id");
		// Built from the server's info with allow_view_user_info forced false, as if the feed
		// carried it.
		Thread t = new Thread(info(id).put("allow_view_user_info", false));
		HttpRequestHelper.BASE_URL = Hosts.server.url() + "gone/"; // a path the server doesn't know: every request fails
		DetailActivity d = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class).putExtra("thread", t)).setup().get();
		// The loading dialog closes once the failing request ends, and the menu is read only after
		// that.
		Hosts.await(() -> !d.loadingDialog.isShowing());
		Menu menu = shadowOf(d).getOptionsMenu();
		// User sharing is hidden for a poster whose page can't be opened, while sending a message
		// stays offered.
		assertFalse(menu.findItem(R.id.action_menu_user_share).isVisible());
		assertTrue(menu.findItem(R.id.action_send_message).isVisible());
	}

	/** A phone number of that device's own (a number already bound would sign in to its account). */
	private static String phone(String keys) {
		// Prefix 139 plus the key's hash modulo 10^8, zero-padded to eight digits. Taking the
		// absolute value after the modulo keeps it in range: a hash of -123 gives "13900000123".
		return String.format("139%08d", Math.abs(keys.hashCode() % 100000000));
	}

	private JSONObject info(int id) throws Exception {
		// Reads as me, so is_like and is_dislike reflect my own reactions.
		return Hosts.call(me, "thread/" + id + "/info", null).getJSONObject("data");
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int indexOf(TimelineAdapter rows, int id) {
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i).getId() == id)
				return i;
		// A thread missing from the feed fails the test here, instead of returning an index that
		// callers would misuse.
		throw new AssertionError("thread " + id + " not listed");
	}

	/** The home feed's list: the one whose rows are threads. */
	private static PullToRefreshListView feed(View v) {
		// A depth-first search for the first PullToRefreshListView whose wrapped adapter is a
		// TimelineAdapter. Other pull-to-refresh lists are descended into and skipped, and null
		// means none was found.
		if (v instanceof PullToRefreshListView && ((PullToRefreshListView) v).getRefreshableView().getAdapter() instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) ((PullToRefreshListView) v).getRefreshableView().getAdapter()).getWrappedAdapter() instanceof TimelineAdapter)
			return (PullToRefreshListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				PullToRefreshListView f = feed(((ViewGroup) v).getChildAt(i));
				if (f != null)
					return f;
			}
		return null;
	}
}
