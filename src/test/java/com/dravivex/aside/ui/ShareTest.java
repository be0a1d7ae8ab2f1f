/*
 * Drives the share popup from four screens against the stub server and compares what the WeChat
 * and QQ stubs recorded with the templates the server's config returns. setUp must run first. It
 * starts the hosts, runs the splash until the share config is stored, and caches the app config
 * that template reads. Each check records the size of a stub's SENT or SHARED list before the
 * click, then reads the new entry. The server's share counts are read by reflection from its
 * store, so a test can wait until a share has also been counted on the server.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.entity.ShowShare;
import com.dravivex.aside.entity.Thread;
import com.dravivex.aside.entity.Topic;
import com.dravivex.aside.topic.TopicTimelineActivity;
import com.dravivex.stub.server.StubServer;
import com.dravivex.util.Utility;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Sharing a thread, a topic, a user page and the app from the popup, with the server's templates, counted on the server. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private Application app;
	/**
	 * The "data" object of the app config, fetched once in setUp; every template lookup in a test
	 * reads this copy, not a fresh answer from the server.
	 */
	private JSONObject config;

	@Before
	public void setUp() throws Exception {
		Hosts.start();
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(SplashActivity.class).setup();
		// The popup tests assume the share config is already stored before any screen opens, so
		// setUp blocks until the splash has saved it.
		Hosts.await(() -> Utility.loadObj("share_config", app) != null);
		config = Hosts.call(null, "config/app_config", null).getJSONObject("data");
	}

	/**
	 * Adds a fake installed package to Robolectric's package manager. Installing the WeChat
	 * package name is what makes the popup list the two WeChat entries; the second test shows they
	 * are absent without it.
	 */
	private static void install(String pkg) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
	}

	/** The template the server gives for a source and a target. */
	private JSONObject template(String list, String source, String target) throws Exception {
		// Linear scan for the first entry whose source and target both match. A missing pair fails
		// the test with an AssertionError rather than returning null, so a template the server
		// lacks shows up as a clear failure.
		JSONArray all = config.getJSONArray(list);
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("source").equals(source) && all.getJSONObject(i).getString("target").equals(target))
				return all.getJSONObject(i).getJSONObject("template");
		throw new AssertionError("no template " + source + " " + target);
	}

	/** The share grid of the popup the screen shows, or null. */
	private static GridView popup(Activity a) {
		// Walks the window manager's attached views from the newest down, so when the popup has
		// been opened more than once the latest one is returned.
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		for (int i = views.size() - 1; i >= 0; i--)
			if (views.get(i).findViewById(R.id.gv_share) != null)
				return (GridView) views.get(i).findViewById(R.id.gv_share);
		return null;
	}

	/**
	 * Reads the titles from the adapter rather than from child views, so entries count even before
	 * the grid has laid them out.
	 */
	private static List<String> titles(GridView grid) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			l.add(((ShowShare) grid.getAdapter().getItem(i)).getTitle());
		return l;
	}

	private static void choose(GridView grid, String title) {
		// indexOf gives -1 for an absent title, and getView would then fail, so callers pass only
		// titles the grid lists. The adapter builds a fresh view because performItemClick needs
		// one; the index serves as both position and id.
		int i = titles(grid).indexOf(title);
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
	}

	/** How often the server counted a share ("<target type>:<id>:<to>" or "app:<to>"). */
	@SuppressWarnings("unchecked")
	static int counted(String key) throws Exception {
		// Reads the stub server's private store and its shares map by reflection. It locks on the
		// store while reading, so a count the server thread is writing is seen whole. An absent
		// key counts as 0; after one QQ share of thread 7, "thread:7:qq" reads 1.
		Field f = StubServer.class.getDeclaredField("store");
		f.setAccessible(true);
		Object store = f.get(Hosts.server);
		Field g = store.getClass().getDeclaredField("shares");
		g.setAccessible(true);
		synchronized (store) {
			Integer n = ((Map<String, Integer>) g.get(store)).get(key);
			return n == null ? 0 : n;
		}
	}

	/**
	 * Callers compare SENT's size first, since an empty list would throw here.
	 */
	static SendMessageToWX.Req lastWechat() {
		return (SendMessageToWX.Req) WXAPIFactory.SENT.get(WXAPIFactory.SENT.size() - 1);
	}

	@Test
	public void threadTopicUserPageAndAppAreSharedWithTheServersTemplates() throws Exception {
		// Installed before any screen opens, so every popup in this test offers the WeChat
		// entries.
		install("com.tencent.mm");
		// A second device logs in, posts a thread and creates a topic, so the shared items belong
		// to another user.
		String other = Hosts.newDevice();
		Hosts.call(other, "user/phonenumber/login", new JSONObject().put("country_code", "86").put("phone_number", "13800138016"));
		JSONObject t = Hosts.call(other, "thread/post", new JSONObject().put("content", "今晚的月亮很圆").put("location", Hosts.LON + "," + Hosts.LAT)).getJSONObject("data");
		JSONObject tp = Hosts.call(other, "forum/create", new JSONObject().put("title", "赏月小分队").put("note", "一起看月亮").put("type", 0).put("is_open", 1)).getJSONObject("data");
		String userId = t.getJSONObject("user").getString("user_id");

		// a thread, to a WeChat chat: the template's subject, its body with the content, the thread's link
		int sent = WXAPIFactory.SENT.size();
		// The thread goes in as a Thread extra, so the detail screen has it without loading
		// anything first.
		Activity detail = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class).putExtra("thread", new Thread(t))).setup().get();
		shadowOf(detail).clickMenuItem(R.id.action_share);
		// With WeChat installed, the two WeChat entries come before the two QQ ones.
		assertEquals(Arrays.asList("微信", "微信朋友圈", "QQ", "QQ空间"), titles(popup(detail)));
		choose(popup(detail), "微信");
		JSONObject tpl = template("share_templates", "thread", "weixin");
		// The WeChat request is checked with no wait: the test expects the stub to have recorded
		// it by the time the click returns. The QQ share below is awaited instead.
		assertEquals(sent + 1, WXAPIFactory.SENT.size());
		assertEquals(SendMessageToWX.Req.WXSceneSession, lastWechat().scene);
		assertEquals(tpl.getString("subject"), lastWechat().message.title);
		// This template's body takes the {thread_content} placeholder, while the QQ one below
		// takes {thread_fullcontent}.
		assertEquals(tpl.getString("body").replace("{thread_content}", t.getString("content")), lastWechat().message.description);
		assertEquals(t.getString("sharelink"), ((WXWebpageObject) lastWechat().message.mediaObject).webpageUrl);
		// and to QQ, whose template takes the full content
		int qq = QQShare.SHARED.size();
		shadowOf(detail).clickMenuItem(R.id.action_share);
		choose(popup(detail), "QQ");
		// Waits for both the QQ stub's record and the server's count, because counting goes
		// through a request to the server.
		Hosts.await(() -> QQShare.SHARED.size() == qq + 1 && counted("thread:" + t.getInt("id") + ":qq") == 1);
		assertEquals(template("share_templates", "thread", "qq").getString("body").replace("{thread_fullcontent}", t.getString("content")),
				QQShare.SHARED.get(qq).getString("summary"));
		// By now the earlier WeChat share has also been counted exactly once, under the weixin
		// target.
		assertEquals(1, counted("thread:" + t.getInt("id") + ":weixin"));

		// a topic, to the WeChat moments: the subject with the topic's title
		Activity topic = Robolectric.buildActivity(TopicTimelineActivity.class, new Intent(app, TopicTimelineActivity.class).putExtra("topic", new Topic(tp))).setup().get();
		shadowOf(topic).clickMenuItem(R.id.action_share);
		choose(popup(topic), "微信朋友圈");
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, lastWechat().scene);
		// The moments target is keyed "weixintimeline" both in the template list and in the count
		// key.
		assertEquals(template("share_templates", "topic", "weixintimeline").getString("subject").replace("{topic_title}", tp.getString("title")), lastWechat().message.title);
		assertEquals(tp.getString("share_link"), ((WXWebpageObject) lastWechat().message.mediaObject).webpageUrl);
		Hosts.await(() -> counted("topic:" + tp.getInt("id") + ":weixintimeline") == 1);

		// a user's page, to QZone, once the page has its user
		JSONObject user = Hosts.call(other, "user_info/" + userId, null).getJSONObject("data");
		Activity page = Robolectric.buildActivity(UserTimelineActivity.class, new Intent(app, UserTimelineActivity.class).putExtra("userId", userId)).setup().get();
		// Clicks the share item until a popup appears, because the page offers sharing only once
		// it has its user.
		Hosts.await(() -> {
			shadowOf(page).clickMenuItem(R.id.action_share);
			return popup(page) != null;
		});
		int qzone = Tencent.SHARED.size();
		choose(popup(page), "QQ空间");
		Hosts.await(() -> Tencent.SHARED.size() == qzone + 1 && counted("userhomepage:" + userId + ":qzone") == 1);
		Bundle shared = Tencent.SHARED.get(qzone);
		JSONObject up = template("share_templates", "userhomepage", "qzone");
		assertEquals(up.getString("subject").replace("{account_name}", user.getString("user_name")), shared.getString("title"));
		assertEquals(up.getString("body").replace("{account_name}", user.getString("user_name")), shared.getString("summary"));
		// The link comes from the user info's sharelink, while the title and summary are filled
		// with user_name.
		assertEquals(user.getString("sharelink"), shared.getString("targetUrl"));

		// the app, from the settings, to a WeChat chat
		int apps = counted("app:weixin");
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.ll_recommend).performClick();
		choose(popup(settings), "微信");
		// App sharing reads a separate template list, and its link comes from the template itself
		// rather than from an item.
		JSONObject rec = template("recommendappshare_templates", "app", "weixin");
		assertEquals(rec.getString("subject"), lastWechat().message.title);
		assertEquals(rec.getString("sharelink"), ((WXWebpageObject) lastWechat().message.mediaObject).webpageUrl);
		Hosts.await(() -> counted("app:weixin") == apps + 1);
	}

	@Test
	public void withoutWechatThePopupOffersQqOnly() throws Exception {
		// No package is installed in this test, so the popup leaves out both WeChat entries.
		JSONObject t = Hosts.call(Hosts.newDevice(), "thread/post", new JSONObject().put("content", "没有微信也能分享").put("location", Hosts.LON + "," + Hosts.LAT)).getJSONObject("data");
		Activity detail = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class).putExtra("thread", new Thread(t))).setup().get();
		shadowOf(detail).clickMenuItem(R.id.action_share);
		GridView grid = popup(detail);
		assertNotNull(grid);
		assertEquals(Arrays.asList("QQ", "QQ空间"), titles(grid));
	}
}
