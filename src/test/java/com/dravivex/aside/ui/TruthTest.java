/*
 * Tests the truth-or-dare game from its item list to WeChat. setUp saves a position and runs the
 * splash until the share config is stored. Whether WeChat is present is decided by installing its
 * package into the shadow package manager. Messages sent to WeChat gather in WXAPIFactory.SENT,
 * and ShareTest.lastWechat and ShareTest.counted read back the last request and the server's share
 * counts. Each share first posts a thread and then shares that thread's link, so threadOf recovers
 * the thread id from the link.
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
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.common.UrlAction;
import com.dravivex.aside.entity.ShowShare;
import com.dravivex.aside.entity.TinyGame;
import com.dravivex.util.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The truth-or-dare game (aside://tinygame1): share an item or one's own text to WeChat through a posted thread. */
@RunWith(RobolectricTestRunner.class)
public class TruthTest {

	/**
	 * The toast text the game shows when the WeChat package is not installed.
	 */
	private static final String NEED_WECHAT = "此功能需要微信客户端，请确认您手机上已安装微信";
	private Application app;

	@Before
	public void setUp() throws Exception {
		Hosts.start();
		app = RuntimeEnvironment.getApplication();
		// The position is saved before the splash runs, so the splash can use it.
		Preferences.saveLocationInfo(String.valueOf(Hosts.LAT), String.valueOf(Hosts.LON), System.currentTimeMillis());
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Waiting for the share config means the splash's startup requests are done before a test
		// opens the game.
		Hosts.await(() -> Utility.loadObj("share_config", app) != null);
	}

	private TruthActivity openGame() {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		UrlAction.extractIntentUri(from, UrlAction.TINYGAME1);
		return Robolectric.buildActivity(TruthActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	private static ListView list(TruthActivity a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	private static ListAdapter items(TruthActivity a) {
		return ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
	}

	private static View footer(TruthActivity a) {
		// The footer is the last row of the outer, header-wrapped adapter. Its index is counted
		// there and not on the wrapped item adapter.
		ListAdapter all = list(a).getAdapter();
		return all.getView(all.getCount() - 1, null, list(a));
	}

	private static GridView popup(Activity a) {
		// The window manager's views are searched newest first for one that holds gv_share. If no
		// share popup is showing, the method returns null.
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		for (int i = views.size() - 1; i >= 0; i--)
			if (views.get(i).findViewById(R.id.gv_share) != null)
				return (GridView) views.get(i).findViewById(R.id.gv_share);
		return null;
	}

	private static int threadOf(SendMessageToWX.Req req) {
		String link = ((WXWebpageObject) req.message.mediaObject).webpageUrl;
		// The thread id is whatever follows the link's last '/'. A link ending in "/57" gives 57,
		// and a segment that is not a number throws NumberFormatException.
		return Integer.parseInt(link.substring(link.lastIndexOf('/') + 1));
	}

	private static void install(String pkg) {
		// A PackageInfo with only its package name set is enough for the shadow package manager to
		// list the package as installed.
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
	}

	@Test
	public void anItemAndOnesOwnTextGoToWechatAsThreads() throws Exception {
		// WeChat is installed before the game opens, so the share buttons pass the check for
		// WeChat.
		install("com.tencent.mm");
		// The item list is fetched without a device key (null).
		JSONArray held = Hosts.call(null, "tiny_game/homepage/1", null).getJSONObject("data").getJSONArray("list");
		TruthActivity game = openGame();
		Hosts.await(() -> items(game).getCount() == held.length());
		for (int i = 0; i < held.length(); i++)
			assertEquals(held.getJSONObject(i).getString("content"), ((TinyGame) items(game).getItem(i)).getContent());

		// the second item, to a WeChat chat: posted as a thread first, whose link is shared
		int sent = WXAPIFactory.SENT.size();
		items(game).getView(1, null, list(game)).findViewById(R.id.btn_share).performClick();
		GridView grid = popup(game);
		int weixin = 0;
		// The WeChat target is found by its title 微信, not by its position in the grid.
		while (!"微信".equals(((ShowShare) grid.getAdapter().getItem(weixin)).getTitle()))
			weixin++;
		grid.performItemClick(grid.getAdapter().getView(weixin, null, grid), weixin, weixin);
		Hosts.await(() -> WXAPIFactory.SENT.size() == sent + 1);
		String content = held.getJSONObject(1).getString("content");
		// For an item share, the item's text becomes the WeChat message description, and the scene
		// is a chat session.
		assertEquals(content, ShareTest.lastWechat().message.description);
		assertEquals(SendMessageToWX.Req.WXSceneSession, ShareTest.lastWechat().scene);
		int thread = threadOf(ShareTest.lastWechat());
		JSONObject posted = Hosts.call(null, "thread/" + thread + "/info", null).getJSONObject("data");
		assertEquals(content, posted.getString("content"));
		assertEquals(16, posted.getJSONObject("refer").getInt("refer_type"));
		// Two counters must each read exactly one: "tinygame1:<thread>:weixin" and
		// "tinygame1:<item id>:<thread>".
		Hosts.await(() -> ShareTest.counted("tinygame1:" + thread + ":weixin") == 1
				&& ShareTest.counted("tinygame1:" + held.getJSONObject(1).getInt("id") + ":" + thread) == 1);

		// one's own text, to the WeChat moments
		footer(game).performClick();
		// The footer opens the screen for writing one's own text, and that screen is built from
		// the intent the footer started.
		Intent next = shadowOf(game).getNextStartedActivity();
		CreateTruthActivity create = Robolectric.buildActivity(CreateTruthActivity.class, next).setup().get();
		((EditText) create.findViewById(R.id.et_mblog)).setText("你最怕的动物是什么");
		create.findViewById(R.id.btn_wechat_timeline).performClick();
		// The timeline share is the second request this test sends, so SENT must grow by two from
		// the snapshot.
		Hosts.await(() -> WXAPIFactory.SENT.size() == sent + 2);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ShareTest.lastWechat().scene);
		assertEquals("你最怕的动物是什么", ShareTest.lastWechat().message.title);
		int own = threadOf(ShareTest.lastWechat());
		assertEquals("你最怕的动物是什么", Hosts.call(null, "thread/" + own + "/info", null).getJSONObject("data").getString("content"));
		// After a successful share, the writing screen finishes.
		assertTrue(create.isFinishing());
		Hosts.await(() -> ShareTest.counted("tinygame1:" + own + ":weixintimeline") == 1);
	}

	@Test
	public void emptyTextNoWechatAndAFailedPostAreRefused() throws Exception {
		TruthActivity game = openGame();
		Hosts.await(() -> items(game).getCount() > 0);
		// WeChat is not installed yet. The footer shows the toast and starts nothing.
		footer(game).performClick();
		assertEquals(NEED_WECHAT, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(game).getNextStartedActivity());
		// The toast count is taken first so the test can show that the item's share button adds
		// exactly one toast and opens no popup.
		int toasts = ShadowToast.shownToastCount();
		items(game).getView(0, null, list(game)).findViewById(R.id.btn_share).performClick();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(NEED_WECHAT, ShadowToast.getTextOfLatestToast());
		assertNull(popup(game));

		install("com.tencent.mm");
		int sent = WXAPIFactory.SENT.size();
		// The writing screen is built here without an intent.
		CreateTruthActivity create = Robolectric.buildActivity(CreateTruthActivity.class).setup().get();
		create.findViewById(R.id.btn_wechat).performClick();
		assertEquals("您还没有输入任何内容", ShadowToast.getTextOfLatestToast());
		// Settling gives any request that might have been made time to finish before the test
		// checks that nothing was sent.
		Hosts.settle(300);
		assertEquals(sent, WXAPIFactory.SENT.size());
		assertFalse(create.isFinishing());

		// a post that fails: the dialog closes and the user is told
		HttpRequestHelper.BASE_URL = Hosts.server.url() + "gone/"; // a path the server doesn't know: every request fails
		((EditText) create.findViewById(R.id.et_mblog)).setText("你最怕的动物是什么");
		create.findViewById(R.id.btn_wechat).performClick();
		// Every request now fails. The test waits for the loading dialog to close, then checks the
		// network error toast, that nothing went to WeChat, and that the screen stays open.
		Hosts.await(() -> !create.loadingDialog.isShowing());
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(sent, WXAPIFactory.SENT.size());
		assertFalse(create.isFinishing());
	}
}
