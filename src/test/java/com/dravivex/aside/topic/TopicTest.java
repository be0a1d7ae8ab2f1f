/*
 * Drives the topic screens against the servers from Hosts. Each test creates other users through
 * the HTTP API, makes topics and threads as them, then compares what the app's lists show with
 * what the server returns to the app's own key for the same path. setUp runs the splash until the
 * share config is saved, so the app holds a key before any test body runs. Screens are opened from
 * the intent the previous screen started, and Hosts.await polls until a screen stops loading or a
 * view reaches the wanted state. The server keeps its data across tests, so titles are made
 * unique.
 */
package com.dravivex.aside.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.MainFragmentAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.IntentUriExtract;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Thread;
import com.dravivex.aside.entity.Topic;
import com.dravivex.aside.ui.DetailActivity;
import com.dravivex.aside.ui.EditActivity;
import com.dravivex.aside.ui.FirstTipTopicActivity;
import com.dravivex.aside.ui.LoginActivity;
import com.dravivex.aside.ui.MainActivity;
import com.dravivex.aside.ui.SplashActivity;
import com.dravivex.aside.ui.fragments.IndexTopicFragment;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Topics, from the topics tab, lists and links, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class TopicTest {

	private Application app;
	/**
	 * Static, so it keeps counting across the tests in the class loader and unique never gives the
	 * same suffix twice in a run.
	 */
	private static int seq;

	@Before
	public void setUp() throws Exception {
		Hosts.start();
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(SplashActivity.class).setup();
		// A saved share_config means the splash's requests are done. Three virtual seconds then
		// let it start its next screen, whose intent is taken and dropped so that open sees only
		// intents started by the test.
		Hosts.await(() -> Utility.loadObj("share_config", app) != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		shadowOf(app).getNextStartedActivity();
	}

	// ------------------------------------------------------------------ helpers

	/** Another user, logged in with a phone number of its own (or the given one). */
	private static String user(String phone) throws Exception {
		String keys = Hosts.newDevice();
		// The login reply is ignored; the same keys are returned and used afterwards as this user.
		Hosts.call(keys, "user/phonenumber/login", new JSONObject().put("phone_number", phone).put("country_code", "86"));
		return keys;
	}

	private static String phone() {
		// Gives 139 plus 8 digits. For example, a nanoTime of 512345678 gives 512345678 % 80000000
		// = 32345678, plus 10000000 = 42345678, so the number is "13942345678".
		return "139" + (10000000 + (int) (System.nanoTime() % 80000000));
	}

	private static String unique(String s) {
		// Appends the counter and the low part of nanoTime in base 36. For example, "t" with seq 1
		// and nanoTime % 100000 = 1000 gives "t1rs", since 1000 = 27×36 + 28.
		return s + (++seq) + Long.toString(System.nanoTime() % 100000, 36);
	}

	private static JSONObject createTopic(String keys, String title, String note) throws Exception {
		JSONObject r = Hosts.call(keys, "forum/create", new JSONObject().put("title", title).put("note", note).put("type", 0)
				.put("is_open", 1).put("force_anonymous", false).put("force_image", false).put("participant_type", 99)
				.put("location", Hosts.LON + "," + Hosts.LAT));
		// The server's whole reply is the assertion message, so a refused request shows its
		// reason.
		assertTrue(r.toString(), r.getBoolean("result"));
		return r.getJSONObject("data");
	}

	private static int post(String keys, int topic, String content) throws Exception {
		JSONObject r = Hosts.call(keys, "forum/" + topic + "/thread/post", new JSONObject().put("content", content).put("location", Hosts.LON + "," + Hosts.LAT));
		assertTrue(r.toString(), r.getBoolean("result"));
		return r.getJSONObject("data").getInt("id");
	}

	/** The data the app's own device gets for a path. */
	private static JSONObject mine(String path) throws Exception {
		// Uses the app's own key with a GET, so the server answers as it would answer the app.
		return Hosts.call(Preferences.getKey(), path, null).getJSONObject("data");
	}

	private static JSONArray mineArray(String path) throws Exception {
		return Hosts.call(Preferences.getKey(), path, null).getJSONArray("data");
	}

	private static List<String> titles(JSONArray a) throws Exception {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i).getString("title"));
		return l;
	}

	private static List<String> titles(Adapter a) {
		List<String> l = new ArrayList<>();
		// Every item must be a Topic; the cast throws on any other row.
		for (int i = 0; i < a.getCount(); i++) l.add(((Topic) a.getItem(i)).getTitle());
		return l;
	}

	private <T extends Activity> T open(Class<T> c) {
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing started, expected " + c.getSimpleName(), next);
		assertEquals(c.getName(), next.getComponent().getClassName());
		// After checking the target class, the same intent is used to build the activity, so its
		// extras reach it unchanged.
		return Robolectric.buildActivity(c, next).setup().get();
	}

	/** The action bar's menu, which the window builds on its next frame. */
	private static Menu menu(Activity a) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return shadowOf(a).getOptionsMenu();
	}

	private static void clickRow(ListView lv, int position) {
		// Only the position is passed to the list's item listener. Positions count the list's
		// header rows, so the first data row's position depends on how many headers the list has.
		lv.performItemClick(null, position, 0);
	}

	/** The list's scroll callbacks as it gives them while scrolled from its top rows to its last ones. */
	private static void scrollToEnd(PullToRefreshListView ptr) {
		ListView lv = ptr.getRefreshableView();
		// Arguments are first visible row, visible count and total count: first a view of the top
		// rows, then one where the last three rows are visible, as a real scroll to the end would
		// report.
		ptr.onScroll(lv, 0, 3, lv.getCount());
		ptr.onScroll(lv, lv.getCount() - 3, 3, lv.getCount());
	}

	private IndexTopicFragment topicsTab() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Item 1 of the main pager is the topics tab, which is ready once its loading view is
		// GONE.
		IndexTopicFragment tab = (IndexTopicFragment) ((MainFragmentAdapter) pager.getAdapter()).getItem(1);
		View loading = tab.getView().findViewById(R.id.loading);
		Hosts.await(() -> loading.getVisibility() == View.GONE);
		return tab;
	}

	private static ListView list(View root, int id) {
		return ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
	}

	private static BaseAdapter rows(ListView lv) {
		// Reaches past the header and footer wrapper to the adapter that holds only data rows, so
		// its positions start at 0 on the first topic.
		return (BaseAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	/** The rows of the tab as the server sends them to this device: followed, recommended, all. */
	private static List<String> sections() throws Exception {
		JSONObject mixed = mine("forum/topiclist/mixed");
		List<String> l = new ArrayList<>();
		// The follow, recommend and all sections, in that order, are what the tab must show from
		// top to bottom.
		for (String k : new String[]{"follow", "recommend", "all"}) l.addAll(titles(mixed.getJSONObject(k).getJSONArray("list")));
		return l;
	}

	private static void await(BaseActivity a) throws Exception {
		// isLoading is polled on the test thread between looper runs, so its value is read after
		// any pending callbacks.
		Hosts.await(() -> !a.isLoading);
	}

	/** A row that showed a topic's latest thread, bound again to a topic without threads, shows no text of the other's. */
	private static void recycledRowShowsNoOtherTopicsText(ListView lv, String withThread, String without) {
		BaseAdapter adapter = rows(lv);
		// Binds the topic that has a thread, then passes that row as convertView for a topic with
		// none. A holder that left the description as it was would still show the first topic's
		// thread text.
		View row = adapter.getView(titles(adapter).indexOf(withThread), null, lv);
		assertEquals("西单", ((TextView) row.findViewById(R.id.tv_topic_desc)).getText().toString());
		row = adapter.getView(titles(adapter).indexOf(without), row, lv);
		assertEquals("", ((TextView) row.findViewById(R.id.tv_topic_desc)).getText().toString());
	}

	@Test
	public void topicsTabShowsTheServersSectionsAndMoreOpensTheWholeListInBothOrders() throws Exception {
		String other = user(phone());
		JSONObject made = createTopic(other, unique("逛街"), "哪里好逛");
		int first = made.getInt("id");
		// Three more topics with no threads; only the last title is kept for the recycled-row
		// check.
		String quiet = "";
		for (int i = 0; i < 3; i++) quiet = createTopic(other, unique("逛街"), "一起聊聊" + i).getString("title");
		// The only thread goes into the first topic, and its text is what that topic's row must
		// show.
		post(other, first, "西单");

		IndexTopicFragment tab = topicsTab();
		ListView lv = list(tab.getView(), R.id.lv_timeline);
		BaseAdapter adapter = rows(lv);
		List<String> shown = sections();
		assertEquals(shown, titles(adapter));
		recycledRowShowsNoOtherTopicsText(lv, made.getString("title"), quiet);
		PullToRefreshListView ptr = (PullToRefreshListView) tab.getView().findViewById(R.id.lv_timeline);
		// A pull-to-refresh must give back the same sections in the same order.
		ptr.setRefreshing();
		Hosts.await(() -> !ptr.isRefreshing());
		assertEquals(shown, titles(adapter));

		// "more" sits on the last row of the last section (all topics), which has more than it shows
		View last = adapter.getView(adapter.getCount() - 1, null, lv);
		assertEquals(View.VISIBLE, last.findViewById(R.id.btn_more).getVisibility());
		last.findViewById(R.id.btn_more).performClick();
		AllTopicListActivity all = open(AllTopicListActivity.class);
		await(all);
		assertEquals("全部话题", all.getTitle().toString());
		ListView allList = list(all.getWindow().getDecorView(), R.id.lv_timeline);
		// The first load must match sort=0, and the sort action must switch to sort=1. The two
		// lists differ, which shows the switch really happened.
		List<String> newest = titles(mine("forum/topiclist/all?sort=0").getJSONArray("list"));
		assertEquals(newest, titles(rows(allList)));
		recycledRowShowsNoOtherTopicsText(allList, made.getString("title"), quiet);
		assertTrue(menu(all).findItem(R.id.action_sort).isVisible());
		shadowOf(all).clickMenuItem(R.id.action_sort);
		await(all);
		List<String> hot = titles(mine("forum/topiclist/all?sort=1").getJSONArray("list"));
		assertEquals(hot, titles(rows(allList)));
		assertNotEquals(newest, hot);

		// the push's list of discussed topics
		TopicListActivity discussed = Robolectric.buildActivity(TopicListActivity.class, new Intent(app, TopicListActivity.class)).setup().get();
		await(discussed);
		assertEquals(titles(mineArray("forum/topiclist")), titles(((ListView) discussed.findViewById(R.id.lv_timeline)).getAdapter()));
	}

	@Test
	public void searchFromTheTabListsTheTopicsWhoseWordsMatch() throws Exception {
		String other = user(phone());
		String word = unique("火锅");
		// One title and one note contain the word, and the third topic has neither, so the
		// server's search returns exactly 2.
		createTopic(other, word + "店", "哪家好吃");
		createTopic(other, unique("爬山"), "周末去" + word);
		createTopic(other, unique("爬山"), "周末去香山");

		topicsTab().getView().findViewById(R.id.btn_search_topic).performClick();
		SearchTopicListActivity search = open(SearchTopicListActivity.class);
		// An empty field only shows a toast and sends no search.
		shadowOf(search).clickMenuItem(R.id.action_search);
		assertEquals("请输入话题关键词", ShadowToast.getTextOfLatestToast());

		((EditText) search.findViewById(R.id.et_key)).setText(word);
		shadowOf(search).clickMenuItem(R.id.action_search);
		await(search);
		ListView lv = list(search.getWindow().getDecorView(), R.id.lv_timeline);
		List<String> found = titles(mine("forum/topiclist/search?keyword=" + Uri.encode(word)).getJSONArray("list"));
		assertEquals(2, found.size());
		assertEquals(found, titles(rows(lv)));

		// Position 1 is the first data row, after the list's one header row, so it must be
		// found.get(0).
		clickRow(lv, 1);
		Intent opened = shadowOf(app).getNextStartedActivity();
		// The whole topic is passed as a serializable extra, not only its id.
		assertEquals(found.get(0), ((Topic) opened.getSerializableExtra("topic")).getTitle());

		((EditText) search.findViewById(R.id.et_key)).setText(unique("没有"));
		shadowOf(search).clickMenuItem(R.id.action_search);
		await(search);
		// A search with no results clears the earlier rows and shows a toast.
		assertEquals(0, rows(lv).getCount());
		assertEquals("没有找到相关话题", ShadowToast.getTextOfLatestToast());
	}

	private static List<String> contents(Adapter a) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) l.add(((Thread) a.getItem(i)).getContent());
		return l;
	}

	private static List<String> contents(JSONArray a) throws Exception {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i).getString("content"));
		return l;
	}

	@Test
	public void aTopicOpensWithItsThreadsNewestOrHotAndCanBeFollowedAndPostedInto() throws Exception {
		String other = user(phone());
		JSONObject made = createTopic(other, unique("跑步"), "每天五公里");
		int id = made.getInt("id");
		String title = made.getString("title");
		// The older thread is liked by a third user, so it comes second in the first listing and
		// first in the hot listing.
		int older = post(other, id, "早上跑了");
		post(user(phone()), id, "晚上跑了");
		Hosts.call(user(phone()), "thread/" + older + "/like", null);

		// from the tab's row; the first topic page brings the tip over it
		IndexTopicFragment tab = topicsTab();
		ListView tabList = list(tab.getView(), R.id.lv_timeline);
		// The tab's list has two header rows before its data rows.
		clickRow(tabList, 2 + titles(rows(tabList)).indexOf(title));
		TopicTimelineActivity topic = open(TopicTimelineActivity.class);
		// Waiting for the menu also lets the topic screen start its first-time tip; that intent is
		// taken here so later opens see the right one.
		menu(topic);
		assertEquals(FirstTipTopicActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		await(topic);
		ListView lv = list(topic.getWindow().getDecorView(), R.id.lv_timeline);
		// The first load must match threadlist?sort=1, where the newer thread leads; the sort
		// action switches to threadlist/hot.
		assertEquals(contents(mine("forum/" + id + "/threadlist?sort=1").getJSONArray("list")), contents(rows(lv)));
		assertEquals("早上跑了", contents(rows(lv)).get(1));
		ViewGroup creator = (ViewGroup) topic.findViewById(R.id.ll_create_user_info);
		String line = "";
		// The creator line is split across several TextViews; their texts joined must equal the
		// label plus the owner's name from the topic's info.
		for (int i = 0; i < creator.getChildCount(); i++) line += ((TextView) creator.getChildAt(i)).getText();
		assertEquals("创建人：" + mine("forum/" + id + "/info").getJSONObject("owner").getString("user_name"), line);
		shadowOf(topic).clickMenuItem(R.id.action_sort);
		await(topic);
		assertEquals(contents(mine("forum/" + id + "/threadlist/hot").getJSONArray("list")), contents(rows(lv)));
		assertEquals("早上跑了", contents(rows(lv)).get(0));

		// follow, see it in my followed topics, unfollow
		TextView follow = (TextView) topic.findViewById(R.id.btn_topic);
		// Each follow or unfollow goes to the server and back, so the label is awaited both ways
		// and is_follow is checked on the server afterwards.
		Hosts.await(() -> "+ 关注".equals(follow.getText().toString()));
		follow.performClick();
		Hosts.await(() -> "取消关注".equals(follow.getText().toString()));
		assertTrue(mine("forum/" + id + "/info").getBoolean("is_follow"));
		IntentUriExtract.extractIntentUri(topic, Uri.parse("aside://forum/topiclist/follow"), 0);
		AllTopicListActivity followed = open(AllTopicListActivity.class);
		await(followed);
		assertEquals("我关注的话题", followed.getTitle().toString());
		assertFalse(menu(followed).findItem(R.id.action_sort).isVisible());
		List<String> mineFollowed = titles(rows(list(followed.getWindow().getDecorView(), R.id.lv_timeline)));
		assertEquals(titles(mine("forum/topiclist/follow").getJSONArray("list")), mineFollowed);
		assertTrue(mineFollowed.contains(title));
		follow.performClick();
		Hosts.await(() -> "+ 关注".equals(follow.getText().toString()));
		assertFalse(mine("forum/" + id + "/info").getBoolean("is_follow"));

		// posting goes to the editor, for this topic
		topic.findViewById(R.id.v_menu).performClick();
		EditActivity edit = open(EditActivity.class);
		// The editor receives the topic's id and shows its title between # marks.
		assertEquals(id, edit.getIntent().getIntExtra("topic_id", 0));
		assertEquals("#" + title + "#", ((TextView) edit.findViewById(R.id.tv_topic)).getText().toString());

		// a thread's refer line, and an aside://forum/<id> link, open it by id; the tip came only once
		Intent detail = new Intent(app, DetailActivity.class).putExtra("threadId", older);
		DetailActivity d = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
		// ll_from is missing or hidden until the thread's detail has loaded.
		Hosts.await(() -> d.findViewById(R.id.ll_from) != null && d.findViewById(R.id.ll_from).getVisibility() == View.VISIBLE);
		d.findViewById(R.id.ll_from).performClick();
		Intent byRefer = shadowOf(app).getNextStartedActivity();
		assertEquals(TopicTimelineActivity.class.getName(), byRefer.getComponent().getClassName());
		assertEquals(id, byRefer.getIntExtra("topicId", 0));
		IntentUriExtract.extractIntentUri(d, Uri.parse("aside://forum/" + id), 0);
		TopicTimelineActivity byLink = open(TopicTimelineActivity.class);
		assertNull(shadowOf(app).getNextStartedActivity());
		Hosts.await(() -> ("# " + title + " #").equals(((TextView) byLink.findViewById(R.id.tv_topic_title)).getText().toString()));
		await(byLink);
		// Opened by id alone, the topic loads both threads posted into it.
		assertEquals(2, rows(list(byLink.getWindow().getDecorView(), R.id.lv_timeline)).getCount());
	}

	@Test
	public void aCityTopicFarAwayHidesPosting() throws Exception {
		String far = user(phone());
		JSONObject made = Hosts.call(far, "forum/create", new JSONObject().put("title", unique("外滩")).put("note", "同城")
				.put("type", 2).put("is_open", 1).put("participant_type", 99).put("location", "121.49,31.24")).getJSONObject("data");
		assertFalse(mine("forum/" + made.getInt("id") + "/info").getBoolean("allow_post"));
		Intent pushed = new Intent(app, TopicTimelineActivity.class).putExtra("topicId", made.getInt("id"));
		TopicTimelineActivity topic = Robolectric.buildActivity(TopicTimelineActivity.class, pushed).setup().get();
		Hosts.await(() -> ("# " + made.getString("title") + " #").equals(((TextView) topic.findViewById(R.id.tv_topic_title)).getText().toString()));
		assertFalse(menu(topic).findItem(R.id.action_edit).isVisible());
	}

	@Test
	public void aTopicOpenedByIdWhenTheServerFailsSaysSoAndALongOnesFooterRowOpensNothing() throws Exception {
		String other = user(phone());
		int id = createTopic(other, unique("骑行"), "周末骑车").getInt("id");
		// 21 threads: one full page of 20 plus 1 on the second page.
		for (int i = 0; i < 21; i++) post(other, id, "骑了" + i + "公里");

		// the topic's info fails: the loading dialog closes, the error shows; posting waits for the topic
		HttpRequestHelper.BASE_URL = Hosts.server.url() + "down/";
		TopicTimelineActivity failed = Robolectric.buildActivity(TopicTimelineActivity.class,
				new Intent(app, TopicTimelineActivity.class).putExtra("topicId", id)).setup().get();
		Hosts.await(() -> !failed.loadingDialog.isShowing());
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		// Clearing the queue first means a null afterwards proves v_menu started nothing.
		shadowOf(app).clearNextStartedActivities();
		failed.findViewById(R.id.v_menu).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		HttpRequestHelper.BASE_URL = Hosts.server.url();

		// 21 threads: the footer row shows while the second page loads, and opens nothing
		TopicTimelineActivity topic = Robolectric.buildActivity(TopicTimelineActivity.class,
				new Intent(app, TopicTimelineActivity.class).putExtra("topicId", id)).setup().get();
		PullToRefreshListView ptr = (PullToRefreshListView) topic.findViewById(R.id.lv_timeline);
		ListView lv = ptr.getRefreshableView();
		// The first page holds 20 data rows; the 21st only arrives with the second page.
		Hosts.await(() -> rows(lv).getCount() == 20);
		shadowOf(app).clearNextStartedActivities();
		scrollToEnd(ptr);
		assertEquals(View.VISIBLE, topic.footer.getVisibility());
		clickRow(lv, lv.getCount() - 1);
		assertNull(shadowOf(app).getNextStartedActivity());
		Hosts.await(() -> rows(lv).getCount() == 21);
	}

	/** Logs the app in through the login screen that was just started, with the given phone. */
	private void login(String phone) throws Exception {
		LoginActivity login = open(LoginActivity.class);
		login.findViewById(R.id.btn_phone_login).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Child 1 of the dialog's content is the phone field and child 2 the button that submits
		// it; these indexes follow the dialog's layout.
		ViewGroup box = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) box.getChildAt(1)).setText(phone);
		box.getChildAt(2).performClick();
		Hosts.await(Preferences::isLogin);
		Hosts.settle(300);
		// The returned intent is dropped so the next open sees the screen the test expects.
		shadowOf(app).getNextStartedActivity(); // a first login also opens the profile setup
	}

	private void fill(EditTopicActivity edit, String title, String note) {
		((EditText) edit.findViewById(R.id.et_title)).setText(title);
		((EditText) edit.findViewById(R.id.et_content)).setText(note);
		edit.findViewById(R.id.btn_create_topic).performClick();
	}

	@Test
	public void aLoggedInUserCreatesATopicAndFindsItInMyTopicsWhereADraftOnlyShowsItsMarker() throws Exception {
		topicsTab().getView().findViewById(R.id.btn_create_topic).performClick();
		// The tab's create button started this intent, so the activity gets the same extras it
		// would in the app.
		ActivityController<CreateTopicActivity> c = Robolectric.buildActivity(CreateTopicActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		TextView button = (TextView) c.get().findViewById(R.id.btn_create_topic);
		assertEquals("登录创建话题", button.getText().toString());
		button.performClick();
		login(phone());
		// pause and resume make the screen read the login state again, which changes the button's
		// label.
		c.pause().resume();
		assertEquals("创建话题", button.getText().toString());
		Hosts.settle(500);
		button.performClick();
		ChoiceTopicTypeActivity choice = open(ChoiceTopicTypeActivity.class);
		choice.findViewById(R.id.ll_topic_private).performClick();
		EditTopicActivity edit = open(EditTopicActivity.class);
		// Empty fields are rejected one at a time: the title first, then the note.
		fill(edit, "", "");
		assertEquals("话题名称为空", ShadowToast.getTextOfLatestToast());
		String title = unique("读书");
		fill(edit, title, "");
		assertEquals("话题简介为空", ShadowToast.getTextOfLatestToast());
		fill(edit, title, "每月一本");
		// The server's create reply starts the next screen, so the test waits for that intent
		// before opening it.
		Hosts.await(() -> shadowOf(app).peekNextStartedActivity() != null);
		MyCreateTopicListActivity my = open(MyCreateTopicListActivity.class);
		await(my);
		JSONArray server = mine("forum/my/list").getJSONArray("list");
		assertEquals(title, server.getJSONObject(0).getString("title"));
		// A private choice gives a topic the server marks with these title tips.
		assertEquals("匿名话题", server.getJSONObject(0).getString("title_tips"));
		ListView lv = list(my.getWindow().getDecorView(), R.id.lv_my_topics);
		assertEquals(titles(server), titles(rows(lv)));

		// a topic held for review is a draft: its row only tells its marker
		EditTopicActivity again = Robolectric.buildActivity(EditTopicActivity.class, new Intent(app, EditTopicActivity.class)).setup().get();
		String held = unique("代购");
		fill(again, held, "便宜");
		Hosts.await(() -> shadowOf(app).peekNextStartedActivity() != null);
		my = open(MyCreateTopicListActivity.class);
		await(my);
		lv = list(my.getWindow().getDecorView(), R.id.lv_my_topics);
		Topic draft = (Topic) rows(lv).getItem(0);
		assertEquals(held, draft.getTitle());
		assertTrue(draft.isDraft());
		// Position 1 is the draft, the first data row: it only shows its marker and opens nothing.
		// Position 2 is the earlier topic, which opens normally.
		clickRow(lv, 1);
		assertEquals(draft.getMarker(), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(titles(mine("forum/topiclist/all").getJSONArray("list")).contains(held));
		clickRow(lv, 2);
		assertEquals(title, ((Topic) shadowOf(app).getNextStartedActivity().getSerializableExtra("topic")).getTitle());
	}

	@Test
	public void myTopicsGoOnPageByPageAndAPageTheServerRefusesAddsNothing() throws Exception {
		String keys = user(phone());
		// 41 topics: two full pages of 20 and a third page with 1.
		for (int i = 0; i < 41; i++) createTopic(keys, unique("摄影"), "一起拍" + i);
		// The app now uses this user's keys, so "my" topics are the 41 just made.
		Preferences.setKey(keys);
		List<String> mine = new ArrayList<>();
		for (int p = 1; p <= 3; p++) mine.addAll(titles(mine("forum/my/list?p=" + p).getJSONArray("list")));
		assertEquals(41, mine.size());
		MyCreateTopicListActivity my = Robolectric.buildActivity(MyCreateTopicListActivity.class,
				new Intent(app, MyCreateTopicListActivity.class)).setup().get();
		await(my);
		PullToRefreshListView ptr = (PullToRefreshListView) my.findViewById(R.id.lv_my_topics);
		ListView lv = ptr.getRefreshableView();
		assertEquals(mine.subList(0, 20), titles(rows(lv)));

		// the footer row, shown while the next page loads, opens nothing
		shadowOf(app).clearNextStartedActivities();
		scrollToEnd(ptr);
		assertEquals(View.VISIBLE, my.footer.getVisibility());
		clickRow(lv, lv.getCount() - 1);
		assertNull(shadowOf(app).getNextStartedActivity());
		await(my);
		assertEquals(mine.subList(0, 40), titles(rows(lv)));

		// the server no longer knows the device: the third page is refused and adds nothing
		Preferences.setKey("gone");
		scrollToEnd(ptr);
		await(my);
		assertEquals(mine.subList(0, 40), titles(rows(lv)));

		// known again, the next scroll brings the last topic
		Preferences.setKey(keys);
		scrollToEnd(ptr);
		await(my);
		assertEquals(mine, titles(rows(lv)));
	}

	@Test
	public void anAccountBannedForReportsMayNotCreateATopic() throws Exception {
		String phone = phone();
		// The same phone number is first logged in on another device, which posts 3 threads, and
		// each is reported by 3 users. The app then logs in with that phone number.
		String elsewhere = user(phone);
		List<String> reporters = new ArrayList<>();
		for (int i = 0; i < 3; i++) reporters.add(user(phone()));
		for (int i = 0; i < 3; i++) {
			int t = Hosts.call(elsewhere, "thread/post", new JSONObject().put("content", unique("广告"))).getJSONObject("data").getInt("id");
			for (String r : reporters) Hosts.call(r, "thread/" + t + "/accuse", new JSONObject());
		}
		ActivityController<CreateTopicActivity> c = Robolectric.buildActivity(CreateTopicActivity.class, new Intent(app, CreateTopicActivity.class)).setup();
		TextView button = (TextView) c.get().findViewById(R.id.btn_create_topic);
		button.performClick();
		login(phone);
		c.pause().resume();
		String why = mine("user_info/my_privilege").getString("allow_create_forum_message");
		// The server's reason must be non-empty, and the button must show it while being not
		// clickable.
		assertFalse(why.isEmpty());
		Hosts.await(() -> why.equals(button.getText().toString()));
		assertFalse(button.isClickable());
	}
}
