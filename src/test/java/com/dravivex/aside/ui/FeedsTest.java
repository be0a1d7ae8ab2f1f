/*
 * Runs each feed screen against the server in Hosts, with posts and likes made through the API by
 * extra devices and the device's position pinned through LocationClient. setUp gives each test its
 * own spot and a freshly registered device whose key Preferences holds. Helpers post at metre
 * offsets north of that spot, and a per-test tag marks every text the test writes, so mine()
 * filters out anything else the shared server returns. Screens are built with Robolectric, waited
 * on until rows arrive, and read through the adapter under the list's headers, while the intents a
 * tap starts are read off the application shadow.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.common.UrlAction;
import com.dravivex.aside.entity.HotUser;
import com.dravivex.aside.entity.MenuNotify;
import com.dravivex.aside.entity.Thread;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The feeds, each from where the user reaches it, listing what other devices posted through
 * the server; then the list rules they share (pull to refresh, paging to the end, the no-data view).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

	/**
	 * Must match the app's end-of-list toast exactly, character for character.
	 */
	private static final String NO_MORE = "没有更多新内容啦，请稍后再来看!";
	// Created in this order, so that neither newest nor oldest first is the order by likes.
	private static final int[] LIKES = { 3, 6, 2 };

	private Application app;
	/**
	 * Key of this test's own device; setUp also puts it in Preferences, so the screens act as this
	 * device.
	 */
	private String me;
	// Each test stands somewhere of its own, 2 degrees (222 km) apart and far from the other
	// tests' places, so that other posts are beyond the 50 km local radius.
	private static int spots;
	private double lon, lat;
	/**
	 * nanoTime in base 36 differs for each test instance; it goes into every post and name the
	 * test writes.
	 */
	private final String tag = Long.toString(System.nanoTime(), 36);

	@Before
	public void setUp() throws Exception {
		Hosts.start();
		app = RuntimeEnvironment.getApplication();
		lon = -100;
		// spots is static, so each test moves 2 degrees on: the first stands at latitude -70, the
		// third (spots 2) at -66.
		lat = -70 + 2 * spots++;
		// Pins what the app's location client reports to the same spot the posts are placed
		// around.
		LocationClient.FIXED_LON = lon;
		LocationClient.FIXED_LAT = lat;
		// A registered device that has sent its position, as after the start.
		me = device(0);
		Preferences.setKey(me);
		// Stored as if a fix had just been taken, with the current time.
		Preferences.saveLocationInfo(lat + "", lon + "", System.currentTimeMillis());
	}

	/**
	 * Reads kv as key, value pairs: json("a", 1) gives {"a":1}, and json() gives {}, which the
	 * like calls send. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static JSONObject json(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	/** Another registered device, that has sent its position: metres north of this test's spot. */
	private String device(int north) throws Exception {
		String keys = Hosts.newDevice();
		Hosts.call(keys, "location/ping", json("location", at(north)));
		return keys;
	}

	/** "lon,lat" metres north of this test's spot. */
	private String at(int north) {
		// 110574 metres to a degree of latitude, so at latitude -70 a north of 1000 gives
		// "-100.0,-69.99095..."; longitude never moves.
		return lon + "," + (lat + north / 110574.0);
	}

	private int post(String keys, String content, int north) throws Exception {
		// Returns the new thread's id from data.id.
		return Hosts.call(keys, "thread/post", json("content", content, "location", at(north))).getJSONObject("data").getInt("id");
	}

	private static ListAdapter rowsOf(ListView lv) {
		// The pull view and the banner add header rows, so the list's own adapter is a
		// HeaderViewListAdapter. The wrapped one counts from the first real row, so getItem(0) is
		// the first thread whatever the headers.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	/** The text each row shows in the given view, top to bottom. */
	private static List<String> texts(ListAdapter a, ViewGroup parent, int id) {
		List<String> l = new ArrayList<>();
		// Each row is bound anew through getView, so every row is read, not only those on screen.
		for (int i = 0; i < a.getCount(); i++)
			l.add(((TextView) a.getView(i, null, parent).findViewById(id)).getText().toString());
		return l;
	}

	/** Those of the texts that this test wrote, in the order shown. */
	private List<String> mine(List<String> shown) {
		List<String> l = new ArrayList<>();
		for (String s : shown)
			if (s.contains(tag))
				l.add(s);
		return l;
	}

	private static ListView list(View root) {
		return ((PullToRefreshListView) root.findViewById(R.id.lv_timeline)).getRefreshableView();
	}

	private static void pull(PullToRefreshListView v) {
		long t = SystemClock.uptimeMillis();
		// One gesture with a single timestamp: down at y 10, moves to 50 and then 700 twice, up at
		// 700. The test expects it to start a refresh.
		int[] ys = { 50, 700, 700 };
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y : ys)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 700, 0));
	}

	private Intent next() {
		// getNextStartedActivity consumes the intent, so each call gives the next one started, or
		// null when none is left.
		return shadowOf(app).getNextStartedActivity();
	}

	private static Fragment fragment(FragmentActivity a, int page) {
		// The tag FragmentPagerAdapter gives a page: "android:switcher:", the pager's id, ":" and
		// the position.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
	}

	private Activity open(Class<? extends Activity> screen) {
		return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
	}

	private ListView loaded(Activity screen) throws Exception {
		ListView lv = list(screen.getWindow().getDecorView());
		// Waits for the first page, because the screen loads it asynchronously.
		Hosts.await(() -> rowsOf(lv).getCount() > 0);
		return lv;
	}

	private void like(int thread, int times) throws Exception {
		for (int i = 0; i < times; i++)
			Hosts.call(device(0), "thread/" + thread + "/like", json());
	}

	/** The view with this id showing this text, anywhere under root. */
	private static View shownView(View root, int id, String text) {
		// Depth first in child order, returning the first match. A view with the id is cast to
		// TextView, so the id must belong to one.
		if (root.getId() == id && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = shownView(((ViewGroup) root).getChildAt(i), id, text);
				if (v != null)
					return v;
			}
		return null;
	}

	private List<String> byLikes(String[] created) {
		// With LIKES {3, 6, 2}, most likes first is index 1 (6), then 0 (3), then 2 (2).
		return Arrays.asList(created[1], created[0], created[2]);
	}

	@Test
	public void homeFeedListsNewestFirstWithBannerMenusAndTip() throws Exception {
		String other = device(100);
		// The other device likes this device's post, which gives the new-activity tip something to
		// report.
		int mineId = post(me, "我的 " + tag, 0);
		Hosts.call(other, "thread/" + mineId + "/like", json());
		post(other, "早 " + tag, 100);
		post(other, "晚 " + tag, 100);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Page 0 of the main pager is the home feed.
		View find = fragment(main, 0).getView();
		ListView lv = list(find);
		Hosts.await(() -> rowsOf(lv).getCount() > 0);
		// Newest first: the last post comes first and this device's own, the oldest, comes last.
		assertEquals(Arrays.asList("晚 " + tag, "早 " + tag, "我的 " + tag), mine(texts(rowsOf(lv), lv, R.id.tv_content)));

		// A tap on the first thread row (below the pull header and the banner header) opens it.
		lv.performItemClick(null, 2, 0);
		Intent detail = next();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(((Thread) rowsOf(lv).getItem(0)).getId(), ((Thread) detail.getSerializableExtra("thread")).getId());

		// The banners the server holds, turned every 5 s.
		JSONArray ads = Hosts.call(me, "ad/banner/1", null).getJSONObject("data").getJSONArray("adlist");
		TextView adTitle = (TextView) find.findViewById(R.id.tv_ad_title);
		assertEquals(ads.getJSONObject(0).getString("title"), adTitle.getText().toString());
		// A tap on the web-link banner opens its link in the browser.
		((ViewGroup) find.findViewById(R.id.ad_pager)).getChildAt(0).performClick();
		Intent web = next();
		assertEquals(BrowserActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(ads.getJSONObject(0).getString("link"), web.getDataString());
		// Five seconds of main-looper time turns the banner once, to the second one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(ads.getJSONObject(1).getString("title"), adTitle.getText().toString());

		// The new-activity tip tells of the like and opens the activity centre.
		JSONObject unread = Hosts.call(me, "message/unreadcomment", null).getJSONObject("data");
		TextView tip = (TextView) find.findViewById(R.id.tv_new_msg);
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertEquals(unread.getString("display_text"), tip.getText().toString());
		tip.performClick();
		Intent centre = next();
		assertEquals(MyDynamicActivity.class.getName(), centre.getComponent().getClassName());
		// -1 as default makes a missing extra fail the check.
		assertEquals(unread.getInt("cnt_like"), centre.getIntExtra("cntLike", -1));

		// The menu grid comes with login_info, asked for 2 s after the start; its links open the feeds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		GridView grid = (GridView) find.findViewById(R.id.hl_menus);
		Hosts.await(() -> grid.getAdapter().getCount() > 0);
		Map<String, String> screens = new HashMap<>();
		screens.put(UrlAction.TIMELINE_NEARBY, AsideActivity.class.getName());
		screens.put(UrlAction.TIMELINE_LOCAL, LocalDynamicActivity.class.getName());
		screens.put(UrlAction.HOT_THREAD, HotThreadActivity.class.getName());
		screens.put(UrlAction.HOT_COMMENT, HotCommentActivity.class.getName());
		screens.put(UrlAction.HOT_USER, HotUserActivity.class.getName());
		// Every menu item is tapped, and each intent is consumed even for addresses not in the
		// map. A matched address is removed from the map, so the empty map at the end proves all
		// five feeds were linked and opened the right screen.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			String url = ((MenuNotify) grid.getAdapter().getItem(i)).getUrl();
			grid.performItemClick(null, i, 0);
			Intent opened = next();
			if (screens.containsKey(url))
				assertEquals(screens.remove(url), opened.getComponent().getClassName());
		}
		assertTrue(screens.isEmpty());

		// A pull fires the refresh, which brings the newest post to the top and ends the pull.
		post(other, "新 " + tag, 100);
		PullToRefreshListView ptr = (PullToRefreshListView) find.findViewById(R.id.lv_timeline);
		pull(ptr);
		// The gesture alone must have started the refresh.
		assertTrue(ptr.isRefreshing());
		Hosts.await(() -> !ptr.isRefreshing());
		assertEquals("新 " + tag, mine(texts(rowsOf(lv), lv, R.id.tv_content)).get(0));
	}

	@Test
	public void nearbyListsTheNearestFirst() throws Exception {
		String a = device(0);
		// Posted in no order of distance, so the list has to sort by it: 200 m, then 1 km, then 3
		// km.
		post(a, "三公里 " + tag, 3000);
		post(a, "两百米 " + tag, 200);
		post(a, "一公里 " + tag, 1000);
		ListView lv = loaded(open(AsideActivity.class));
		assertEquals(Arrays.asList("两百米 " + tag, "一公里 " + tag, "三公里 " + tag), mine(texts(rowsOf(lv), lv, R.id.tv_content)));

		// List position 1 is the first row: position 0 is the pull header.
		lv.performItemClick(null, 1, 0);
		assertEquals(((Thread) rowsOf(lv).getItem(0)).getId(), ((Thread) next().getSerializableExtra("thread")).getId());
	}

	@Test
	public void localListsOnlyThreadsAroundNewestFirst() throws Exception {
		String a = device(0);
		post(a, "近一 " + tag, 100);
		// 60 km lies beyond the 50 km local radius, so it must be left out; the two near posts
		// come newest first.
		post(a, "远 " + tag, 60000);
		post(a, "近二 " + tag, 1000);
		ListView lv = loaded(open(LocalDynamicActivity.class));
		assertEquals(Arrays.asList("近二 " + tag, "近一 " + tag), mine(texts(rowsOf(lv), lv, R.id.tv_content)));
	}

	/** Pictures that arrive after later rows were bound land on their own row: the avatar, and the photo whose spinner then stops. */
	@Test
	@Config(qualifiers = "w320dp-h1600dp")
	public void picturesLandOnTheRowTheyWereLoadedFor() throws Exception {
		// Only the pictured device gets an avatar, so only its row may end up with a bitmap
		// avatar.
		String plain = device(0), pictured = device(0);
		// The tag as query makes the picture's address differ in each test.
		String picture = Hosts.server.url() + "static/avatar1.png?" + tag;
		Hosts.call(pictured, "user_info/change/avatar", json("avatar", picture));
		post(plain, "无图一 " + tag, 100);
		post(plain, "无图二 " + tag, 100);
		Hosts.call(pictured, "thread/post", json("content", "有图 " + tag, "location", at(100), "upload_image", picture));
		ListView lv = loaded(open(LocalDynamicActivity.class));
		Map<String, View> rows = new HashMap<>();
		// Each poll runs 100 ms of main-looper time, then records the laid-out rows by their text.
		// Polling ends when all three rows are on screen and the picture row's photo is a bitmap;
		// the tall screen set by @Config lets all three be laid out at once.
		Hosts.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (int i = 0; i < lv.getChildCount(); i++) {
				TextView content = (TextView) lv.getChildAt(i).findViewById(R.id.tv_content);
				if (content != null)
					rows.put(content.getText().toString(), lv.getChildAt(i));
			}
			return rows.size() == 3 && ((ImageView) rows.get("有图 " + tag).findViewById(R.id.iv_pic)).getDrawable() instanceof BitmapDrawable;
		});
		// Time for any late load to land on a wrong row before the checks.
		Hosts.settle(300);
		assertEquals(View.GONE, rows.get("有图 " + tag).findViewById(R.id.pb_load).getVisibility());
		assertTrue(((ImageView) rows.get("有图 " + tag).findViewById(R.id.iv_avatar)).getDrawable() instanceof BitmapDrawable);
		for (String other : new String[] { "无图一 " + tag, "无图二 " + tag })
			assertFalse(other, ((ImageView) rows.get(other).findViewById(R.id.iv_avatar)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void hotThreadsListTheMostLikedFirst() throws Exception {
		String a = device(0);
		String[] texts = { "三赞 " + tag, "六赞 " + tag, "两赞 " + tag };
		for (int i = 0; i < 3; i++)
			like(post(a, texts[i], 0), LIKES[i]);
		// Has no likes and must not be listed: mine() has to equal exactly the three liked posts.
		post(a, "没赞 " + tag, 0);
		ListView lv = loaded(open(HotThreadActivity.class));
		assertEquals(byLikes(texts), mine(texts(rowsOf(lv), lv, R.id.tv_content)));
	}

	@Test
	public void hotCommentsListTheMostLikedFirstAndOpenTheirThread() throws Exception {
		int t = post(device(0), "帖 " + tag, 0);
		String[] texts = { "三赞评论 " + tag, "六赞评论 " + tag, "两赞评论 " + tag };
		for (int i = 0; i < 3; i++) {
			// Each comment comes from a new device; data.id is the id its like calls use.
			int c = Hosts.call(device(0), "thread/" + t + "/postcomment", json("content", texts[i], "location", at(0))).getJSONObject("data").getInt("id");
			for (int k = 0; k < LIKES[i]; k++)
				Hosts.call(device(0), "thread/" + t + "/comment/" + c + "/like", json());
		}
		ListView lv = loaded(open(HotCommentActivity.class));
		List<String> shown = texts(rowsOf(lv), lv, R.id.tv_action_message);
		assertEquals(byLikes(texts), mine(shown));

		// Clicks the part of the row for the six-like comment, found by where its text is shown.
		rowsOf(lv).getView(shown.indexOf(texts[1]), null, lv).findViewById(R.id.ll_template1).performClick();
		Intent detail = next();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(t, detail.getIntExtra("threadId", 0));
	}

	@Test
	public void hotUsersListTheMostLikedFirstAndOpenTheirPage() throws Exception {
		String[] names = { "三赞" + tag, "六赞" + tag, "两赞" + tag };
		for (int i = 0; i < 3; i++) {
			String u = device(0);
			Hosts.call(u, "user_info/change/username", json("username", names[i]));
			like(post(u, names[i], 0), LIKES[i]);
		}
		HotUserActivity screen = (HotUserActivity) open(HotUserActivity.class);
		// Waits on the screen's own adapter, since this screen's list is not the pull-to-refresh
		// list the other tests read.
		Hosts.await(() -> screen.adapter.getCount() > 0);
		ViewGroup parent = (ViewGroup) screen.findViewById(R.id.list);
		List<String> shown = texts(screen.adapter, parent, R.id.tv_user_title);
		assertEquals(byLikes(names), mine(shown));

		// A tap on the tile shown for the most liked opens that user's page.
		HotUser first = (HotUser) screen.adapter.getItem(shown.indexOf(names[1]));
		View tile = shownView(parent, R.id.tv_user_title, names[1]);
		// Climbs from the title to the nearest ancestor with a click listener, the tile that takes
		// the tap.
		while (!tile.hasOnClickListeners())
			tile = (View) tile.getParent();
		tile.performClick();
		Intent page = next();
		assertEquals(UserTimelineActivity.class.getName(), page.getComponent().getClassName());
		// The user's id travels as a string extra.
		assertEquals(first.getId(), page.getStringExtra("userId"));
		shadowOf(screen).clickMenuItem(R.id.action_be_hot_user);
		assertEquals(BeHotUserTipActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void peopleNearbyTabListsTheNearestFirst() throws Exception {
		String[] names = { "三百米" + tag, "五十米" + tag, "两公里" + tag };
		int[] metres = { 300, 50, 2000 };
		for (int i = 0; i < 3; i++)
			Hosts.call(device(metres[i]), "user_info/change/username", json("username", names[i]));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.rb_aside).performClick();
		// Lets the pager switch to the nearby page, page 2, before its list is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = list(fragment(main, 2).getView());
		Hosts.await(() -> rowsOf(lv).getCount() > 0);
		assertEquals(Arrays.asList(names[1], names[0], names[2]), mine(texts(rowsOf(lv), lv, R.id.tv_username)));
	}

	@Test
	public void pagingStopsAtTheLastPageAndTheEndIsReportedOnce() throws Exception {
		String a = device(0);
		int total = 25;
		for (int i = 0; i < total; i++)
			post(a, i + " " + tag, 10 * i);
		ListView lv = loaded(open(LocalDynamicActivity.class));
		int first = rowsOf(lv).getCount();
		assertTrue(first < total);

		// Reaching the last row loads the next page once, appended below; the footer row after
		// the last one opens nothing.
		lv.setSelection(lv.getCount() - 1);
		// The last position is the footer below the rows: a tap on it starts nothing.
		lv.performItemClick(null, lv.getCount() - 1, 0);
		assertNull(next());
		Hosts.await(() -> rowsOf(lv).getCount() > first);
		Hosts.settle(300);
		// After the second page every post is shown, and the test's own filter finds all 25.
		assertEquals(total, rowsOf(lv).getCount());
		assertEquals(total, mine(texts(rowsOf(lv), lv, R.id.tv_content)).size());

		// Back up and down to the end again: at the last page that asks for nothing more and says
		// so, once however long the end stays in view.
		lv.setSelection(1);
		Hosts.settle(300);
		int toasts = ShadowToast.shownToastCount();
		lv.setSelection(lv.getCount() - 1);
		Hosts.settle(300);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(NO_MORE, ShadowToast.getTextOfLatestToast());
		// A new layout with the end still in view must not raise a second toast or ask for more.
		lv.requestLayout();
		Hosts.settle(300);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(total, rowsOf(lv).getCount());
	}

	@Test
	public void anEmptyListShowsTheNoDataViewAndATapReloads() throws Exception {
		// A new spot far from every other test holds no posts, so the first load comes back empty.
		Activity screen = open(LocalDynamicActivity.class);
		View noData = screen.findViewById(R.id.v_no_data);
		Hosts.await(() -> noData.getVisibility() == View.VISIBLE);
		ListView lv = list(screen.getWindow().getDecorView());
		assertEquals(View.GONE, screen.findViewById(R.id.lv_timeline).getVisibility());

		post(device(0), "来了 " + tag, 100);
		noData.performClick();
		Hosts.await(() -> rowsOf(lv).getCount() > 0);
		assertEquals(View.GONE, noData.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.lv_timeline).getVisibility());
		// Not filtered by mine(): the new post must be the only row, which the spacing of the
		// spots makes possible.
		assertEquals(Arrays.asList("来了 " + tag), texts(rowsOf(lv), lv, R.id.tv_content));
	}
}
