/*
 * Tests a user's page as it is reached from a link, an intent, the hot users and a thread row's
 * avatar. setUp uses the People helpers to create an owner with two timeline posts, and has
 * another device leave one post on the owner's message board. open(Intent) builds the page and
 * waits until it has stopped loading and shows its header. open(String) first goes through the
 * user link and checks the id it carries. The tests read the page's isLoading and header fields
 * directly to know when a tab has loaded.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.common.IntentUriExtract;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.GlobalSwitch;
import com.dravivex.aside.entity.HotUser;
import com.dravivex.aside.entity.Thread;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A user's page from a link, an avatar or the hot users: timeline and board, follow, message, share. */
@RunWith(RobolectricTestRunner.class)
public class UserPageTest {

	/**
	 * The owner's key, user id and display name, set again before each test.
	 */
	private String owner, ownerId, name;
	/**
	 * Ids of the owner's two timeline posts, older then newer, and of the post on the owner's
	 * board.
	 */
	private int older, newer, boardPost;

	@Before
	public void setUp() throws Exception {
		People.register();
		name = People.unique("主人");
		owner = People.user(name);
		ownerId = People.id(owner);
		// The two posts go out in this order, so the timeline is expected to list newer first.
		older = People.post(owner, "旧帖");
		newer = People.post(owner, "新帖");
		// The board post comes from a fresh device, so it is not one of the owner's own threads.
		boardPost = Hosts.call(Hosts.newDevice(), "user_message_board/" + ownerId + "/thread/post",
				new JSONObject().put("content", "路过留言").put("location", Hosts.LON + "," + Hosts.LAT).put("ptype", 1))
				.getJSONObject("data").getInt("id");
	}

	static UserTimelineActivity open(Intent i) throws Exception {
		UserTimelineActivity page = Robolectric.buildActivity(UserTimelineActivity.class, i).setup().get();
		// Both conditions must hold: loading has finished and the header is visible. This waits
		// out the first load.
		Hosts.await(() -> !page.isLoading && page.header.getVisibility() == View.VISIBLE);
		return page;
	}

	static UserTimelineActivity open(String userId) throws Exception {
		// The link is handled as an in-site link from a plain activity. People.next then returns
		// the intent it started.
		IntentUriExtract.extractIntentUri(Robolectric.setupActivity(Activity.class), Uri.parse("aside://user/" + userId), IntentUriExtract.SOURCE_INSITE);
		Intent i = People.next(UserTimelineActivity.class);
		assertEquals(userId, i.getStringExtra("userId"));
		return open(i);
	}

	@Test
	public void aLinkOpensThePageWithBothTabsAndItsFollowMessageAndShare() throws Exception {
		// A user logs in here first, so follow and message go straight to their screens.
		People.login(People.unique("136"));
		UserTimelineActivity page = open(ownerId);
		assertEquals("TA的主页", page.getTitle().toString());
		assertEquals(name, People.text(page.header, R.id.tv_username));
		assertEquals(Arrays.asList(newer, older), People.threadIds(People.list(page)));

		// The board tab reloads the list, so the test waits for loading to end before reading the
		// rows.
		page.header.findViewById(R.id.rb_msg_bord).performClick();
		Hosts.await(() -> !page.isLoading);
		assertEquals(Arrays.asList(boardPost), People.threadIds(People.list(page)));
		assertEquals(View.VISIBLE, page.findViewById(R.id.btn_go_msg).getVisibility());

		page.header.findViewById(R.id.btn_follow).performClick();
		// Following asks for confirmation first. Only after the positive button is pressed does
		// the followed-avatar screen start with the owner's id.
		People.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ownerId, People.next(UserFavoriteAvatarActivity.class).getStringExtra("id"));

		page.header.findViewById(R.id.btn_send_msg).performClick();
		assertEquals(ownerId, People.next(PrivateMessageActivity.class).getStringExtra("id"));

		People.installWeChat();
		shadowOf(page).clickMenuItem(R.id.action_share);
		PopupWindow pop = shadowOf(People.app()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		GridView targets = (GridView) pop.getContentView().findViewById(R.id.gv_share);
		int before = WXAPIFactory.SENT.size();
		// Clicking the first share target sends the WeChat request that is read back at index
		// `before` of SENT.
		targets.performItemClick(null, 0, 0);
		SendMessageToWX.Req sent = (SendMessageToWX.Req) WXAPIFactory.SENT.get(before);
		// The shared link must equal the sharelink the server gives for the owner's user info.
		String link = Hosts.call(Preferences.getKey(), "user_info/" + ownerId, null).getJSONObject("data").getString("sharelink");
		assertEquals(link, ((WXWebpageObject) sent.message.mediaObject).webpageUrl);
	}

	/**
	 * Each tab keeps its own rows and pages: the board shown while the timeline is still loading
	 * gets its own rows, and back on the timeline its end loads the timeline's second page.
	 */
	@Test
	public void eachTabKeepsItsOwnRowsAndPages() throws Exception {
		String many = People.user(People.unique("多帖"));
		String manyId = People.id(many);
		List<Integer> posted = new ArrayList<Integer>();
		// 22 posts fill a 20-row first page and leave 2 for a second page. Each id is added at the
		// front, so `posted` stays newest first.
		for (int i = 0; i < 22; i++) // more than one page, far from the other tests' places
			posted.add(0, Hosts.call(many, "thread/post", new JSONObject().put("content", "第" + i + "帖").put("location", "10,60").put("ptype", 1))
					.getJSONObject("data").getInt("id"));
		int board = Hosts.call(owner, "user_message_board/" + manyId + "/thread/post",
				new JSONObject().put("content", "留言").put("location", "10,60").put("ptype", 1)).getJSONObject("data").getInt("id");
		UserTimelineActivity page = open(new Intent(People.app(), UserTimelineActivity.class).putExtra("userId", manyId));
		ListView list = People.list(page);
		assertEquals(posted.subList(0, 20), People.threadIds(list));

		((PullToRefreshListView) page.findViewById(R.id.lv_timeline)).setRefreshing();
		page.header.findViewById(R.id.rb_msg_bord).performClick();
		Hosts.await(() -> !page.isLoading);
		// The board must show only its own post, not rows from the timeline's refresh.
		assertEquals(Arrays.asList(board), People.threadIds(list));

		page.header.findViewById(R.id.rb_timeline).performClick();
		// Going back to the timeline shows its 20 rows again without a new wait.
		assertEquals(posted.subList(0, 20), People.threadIds(list));
		// Selecting the last row reaches the end of the list, which loads the timeline's second
		// page.
		list.setSelection(list.getCount() - 1);
		Hosts.await(() -> People.threadIds(list).size() > 20);
		// The wait for more than 20 rows ends as soon as rows arrive, so loading must also finish
		// before the full list of 22 is compared.
		Hosts.await(() -> !page.isLoading);
		assertEquals(posted, People.threadIds(list));
	}

	@Test
	public void hotUsersAndAnAvatarInAThreadRowOpenThePage() throws Exception {
		// This device likes the newer post. Its joined timeline, checked below, is expected to
		// start with that post.
		Hosts.call(Preferences.getKey(), "thread/" + newer + "/like", null);

		HotUserActivity hot = Robolectric.buildActivity(HotUserActivity.class).setup().get();
		Hosts.await(() -> !hot.isLoading);
		int row = 0;
		// The owner's row is found by id in the hot users. If the owner is not there, getItem runs
		// out of range and the test fails.
		while (!ownerId.equals(((HotUser) hot.adapter.getItem(row)).getId()))
			row++;
		hot.adapter.getView(row, null, null).performClick();
		assertEquals(ownerId, People.next(UserTimelineActivity.class).getStringExtra("userId"));

		MyJoinTimelineActivity joined = Robolectric.buildActivity(MyJoinTimelineActivity.class).setup().get();
		Hosts.await(() -> !joined.isLoading);
		ListView list = People.list(joined);
		assertEquals(newer, ((Thread) People.items(list).get(0)).getId());
		// On the outer adapter the first thread row comes after the header views, so its position
		// is getHeaderViewsCount().
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.iv_avatar).performClick();
		assertEquals(ownerId, People.next(UserTimelineActivity.class).getStringExtra("userId"));
	}

	@Test
	public void messagingAndBlockingAskForLoginOnlyWhileTheSwitchSaysSo() throws Exception {
		// No one is logged in here. While the global switch requires login, both messaging and
		// blocking start LoginActivity.
		UserTimelineActivity page = open(ownerId);
		page.header.findViewById(R.id.btn_send_msg).performClick();
		People.next(LoginActivity.class);
		shadowOf(page).clickMenuItem(R.id.action_add_blackuser);
		People.next(LoginActivity.class);

		// Building a GlobalSwitch from JSON with both flags false turns off the login requirement
		// for the rest of the test.
		new GlobalSwitch(new JSONObject().put("private_message_require_login", false).put("user_blacklist_require_login", false), People.app());
		page.header.findViewById(R.id.btn_send_msg).performClick();
		assertEquals(ownerId, People.next(PrivateMessageActivity.class).getStringExtra("id"));
		shadowOf(page).clickMenuItem(R.id.action_add_blackuser);
		People.press(DialogInterface.BUTTON_POSITIVE);
		// Polls the server's blacklist until its JSON text holds "user_id":"<owner id>".
		Hosts.await(() -> Hosts.call(Preferences.getKey(), "blackuser/list", null).toString().contains("\"user_id\":\"" + ownerId + "\""));
	}
}
