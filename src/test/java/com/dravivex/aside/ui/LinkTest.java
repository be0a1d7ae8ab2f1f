package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.MApplication;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.IntentUriExtract;
import com.dravivex.aside.entity.MenuNotify;
import com.dravivex.aside.topic.AllTopicListActivity;
import com.dravivex.aside.topic.MyCreateTopicListActivity;
import com.dravivex.aside.topic.TopicTimelineActivity;
import com.dravivex.push.PushService;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** In-app links: each aside:// link opens its screen, from the menu grid, a thread's link and a push. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

	/** The screens the links name. */
	private static final Map<String, Class<? extends Activity>> SCREENS = new LinkedHashMap<>();
	static {
		// LinkedHashMap keeps insertion order, so the loops visit links in this order. The three
		// topic-list links share AllTopicListActivity and differ only in the type extra that
		// everyLinkOpensItsScreen checks afterwards.
		SCREENS.put("aside://hot_user", HotUserActivity.class);
		SCREENS.put("aside://hot_comment", HotCommentActivity.class);
		SCREENS.put("aside://hot_thread", HotThreadActivity.class);
		SCREENS.put("aside://tinygame1", TruthActivity.class);
		SCREENS.put("aside://place_interest/list", PlaceInterestCitysActivity.class);
		SCREENS.put("aside://timeline/latest/local", LocalDynamicActivity.class);
		SCREENS.put("aside://timeline/nearby", AsideActivity.class);
		SCREENS.put("aside://forum/topiclist/all", AllTopicListActivity.class);
		SCREENS.put("aside://forum/topiclist/follow", AllTopicListActivity.class);
		SCREENS.put("aside://forum/topiclist/recommend", AllTopicListActivity.class);
		SCREENS.put("aside://me/forum", MyCreateTopicListActivity.class);
		SCREENS.put("aside://me/timeline/created", MyPostActivity.class);
		SCREENS.put("aside://me/message_board", MyboardActivity.class);
		SCREENS.put("aside://me/timeline/related", MyJoinTimelineActivity.class);
		SCREENS.put("aside://me/system_message", SystemMessageActivity.class);
		SCREENS.put("aside://me/private_message", MyConversationListActivity.class);
		SCREENS.put("aside://me/favorite_user", MyFavoriteTimelineActivity.class);
	}

	private Application app;
	/**
	 * Device key of the author of the thread that hotThread last posted. It is set only once
	 * hotThread has run, and everyLinkOpensItsScreen uses it to fetch that author's user id.
	 */
	private String other;

	@Before
	public void setUp() throws Exception {
		Hosts.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** Another user's thread, with a comment that got a like, so that it is a hot comment. */
	private JSONObject hotThread(String content) throws Exception {
		// Three devices play separate roles: other posts the thread, a third device comments on
		// it, and other likes that comment, so the comment gets a like from someone other than its
		// writer.
		other = Hosts.newDevice();
		String location = Hosts.LON + "," + Hosts.LAT;
		JSONObject thread = Hosts.call(other, "thread/post", new JSONObject().put("content", content).put("location", location)).getJSONObject("data");
		String third = Hosts.newDevice();
		int comment = Hosts.call(third, "thread/" + thread.getInt("id") + "/postcomment",
				new JSONObject().put("content", "说得对").put("location", location)).getJSONObject("data").getInt("id");
		Hosts.call(other, "thread/" + thread.getInt("id") + "/comment/" + comment + "/like", new JSONObject());
		return thread;
	}

	private Intent open(Activity from, String link) {
		// The link is passed as an in-site source. The result is whatever the shadow application
		// queued next, so it is null when the link started nothing, which
		// anUnknownLinkOpensNothing relies on. MeTab.main clears the queue beforehand, so an
		// earlier intent cannot be read by mistake.
		IntentUriExtract.extractIntentUri(from, Uri.parse(link), IntentUriExtract.SOURCE_INSITE);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void everyLinkOpensItsScreen() throws Exception {
		int thread = hotThread("链接打开的帖子").getInt("id");
		MainActivity main = MeTab.main();
		for (Map.Entry<String, Class<? extends Activity>> link : SCREENS.entrySet()) {
			Intent i = open(main, link.getKey());
			// The link itself is the assertion message, so a failure names the link that was
			// routed to the wrong class.
			assertEquals(link.getKey(), link.getValue().getName(), i.getComponent().getClassName());
			// setup drives the activity through create, start and resume with the routed intent,
			// so a screen that cannot start from that intent fails here.
			Robolectric.buildActivity(link.getValue(), i).setup();
		}
		// Each topic-list link carries its own type extra: all gives 3, follow gives 1 and
		// recommend gives 2. The default of 0 would show up if the extra were missing.
		assertEquals(3, open(main, "aside://forum/topiclist/all").getIntExtra("type", 0));
		assertEquals(1, open(main, "aside://forum/topiclist/follow").getIntExtra("type", 0));
		assertEquals(2, open(main, "aside://forum/topiclist/recommend").getIntExtra("type", 0));

		// A numeric id after thread/ becomes the int extra threadId. The forum/ and
		// place_interest/ links below do the same with topicId and id, while the place/ id stays a
		// string, so "12" arrives as uid.
		Intent i = open(main, "aside://thread/" + thread);
		assertEquals(thread, i.getIntExtra("threadId", 0));
		Robolectric.buildActivity(DetailActivity.class, i).setup();
		i = open(main, "aside://user/" + Hosts.call(other, "user_info/me", null).getJSONObject("data").get("user_id"));
		assertEquals(UserTimelineActivity.class.getName(), i.getComponent().getClassName());
		Robolectric.buildActivity(UserTimelineActivity.class, i).setup();
		i = open(main, "aside://forum/7");
		assertEquals(7, i.getIntExtra("topicId", 0));
		assertEquals(TopicTimelineActivity.class.getName(), i.getComponent().getClassName());
		i = open(main, "aside://place/12");
		assertEquals("12", i.getStringExtra("uid"));
		assertEquals(PoiTimelineActivity.class.getName(), i.getComponent().getClassName());
		// The city id comes from the first entry of the backend's all_list, so the link names a
		// city the backend knows.
		int city = Hosts.call(null, "place_interest/list", null).getJSONObject("data").getJSONArray("all_list").getJSONObject(0).getInt("id");
		i = open(main, "aside://place_interest/" + city);
		assertEquals(TraversingActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(city, i.getIntExtra("id", 0));
		Robolectric.buildActivity(TraversingActivity.class, i).setup();

		String page = Hosts.server.url() + "page/other/help?from=link&lang=zh";
		// The page URL holds its own ? and &, so it is encoded into the link. The assertions check
		// that it comes back decoded, both as the intent's data and as the URL the WebView loaded.
		i = open(main, "aside://url/go=" + HttpRequestHelper.encode(page));
		assertEquals(Uri.parse(page), i.getData());
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
		assertEquals(page, shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/** Only the links the routers know open anything: an exact match, digits where an id is a number. */
	@Test
	public void anUnknownLinkOpensNothing() throws Exception {
		MainActivity main = MeTab.main();
		// The cases are an unknown path, a trailing slash, a query string, a non-digit id, an
		// extra path segment, another scheme, and a url link with nothing after it.
		for (String link : new String[] {"aside://nowhere", "aside://hot_user/", "aside://hot_user?x=1", "aside://thread/abc",
				"aside://thread/1/2", "http://example.com/", "aside://url/"})
			assertNull(link, open(main, link));
	}

	@Test
	public void theMenuGridAThreadLinkAndAPushOpenTheirScreens() throws Exception {
		// The same text is later matched against the detail screen's tv_content, to prove the hot
		// comment led to this thread.
		String content = "走心评论所在的帖子";
		int thread = hotThread(content).getInt("id");
		MainActivity main = MeTab.main();
		GridView grid = (GridView) main.findViewById(R.id.hl_menus);
		// The menu grid fills asynchronously. Each poll advances the main looper by 500 ms so that
		// work posted to it runs before the count is checked again.
		Hosts.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return grid.getAdapter().getCount() > 0;
		});
		Intent hot = null;
		for (int p = 0; p < grid.getAdapter().getCount(); p++) {
			// Every menu item's url must be a key of SCREENS. The click passes position p as both
			// position and id, and each click queues exactly one started activity, which is read
			// straight after.
			String url = ((MenuNotify) grid.getAdapter().getItem(p)).getUrl();
			grid.performItemClick(null, p, p);
			Intent i = shadowOf(app).getNextStartedActivity();
			assertEquals(url, SCREENS.get(url).getName(), i.getComponent().getClassName());
			// Only the hot comment's intent is kept, and it builds HotCommentActivity below.
			if (url.equals("aside://hot_comment"))
				hot = i;
		}

		// a hot comment's row leads to its thread
		HotCommentActivity comments = Robolectric.buildActivity(HotCommentActivity.class, hot).setup().get();
		ListView list = ((PullToRefreshListView) comments.findViewById(R.id.lv_timeline)).getRefreshableView();
		// The pull-to-refresh view wraps a ListView whose adapter adds header and footer views.
		// getWrappedAdapter gives the data rows alone, so the row positions match the comments.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		Hosts.await(() -> rows.getCount() > 0);
		// other tests' hotter comments may come first: the row of this thread's comment leads to it
		Intent detail = null;
		// Each row is drawn fresh and its ll_template1 area is clicked. The loop stops at the
		// first started intent whose threadId equals this thread. If none matches, detail stays
		// null and the assertNotNull below fails.
		for (int r = 0; r < rows.getCount() && detail == null; r++) {
			rows.getView(r, null, list).findViewById(R.id.ll_template1).performClick();
			Intent opened = shadowOf(app).getNextStartedActivity();
			if (opened.getIntExtra("threadId", 0) == thread)
				detail = opened;
		}
		assertNotNull(detail);
		DetailActivity d = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
		// The detail screen loads its content asynchronously, so this waits until tv_content
		// exists and shows the text the thread was posted with.
		Hosts.await(() -> d.findViewById(R.id.tv_content) != null && content.equals(((TextView) d.findViewById(R.id.tv_content)).getText().toString()));

		// a pushed web page opens in the browser from its notification
		ServiceController<PushService> push = MeTab.push();
		String page = Hosts.server.url() + "page/other/about";
		String payload = new JSONObject().put("uxid", 0).put("message", "看看新功能").put("url", page).toString();
		// sent to the device's topic as the push server sends it
		MqttClient server = new MqttClient("tcp://127.0.0.1:" + PushService.PUSH_PORT, "push-server", new MemoryPersistence());
		server.connect();
		server.publish(MApplication.mPushPref.getString("push_topic", null), payload.getBytes(StandardCharsets.UTF_8), 1, false);
		server.disconnect();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted asynchronously. Once any notification exists, the first one
		// is taken as the pushed page's.
		Hosts.await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The saved intent of the notification's content PendingIntent is the intent a tap would
		// start.
		Intent opened = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, opened).setup().get();
		assertEquals(page, shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
		push.destroy();
	}
}
