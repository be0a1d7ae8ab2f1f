/*
 * Exercises the favourite-user flow against the server behind Hosts, reading the stored favourites
 * back through the user_favorite endpoints instead of trusting the screens. setUp logs in a fresh
 * account and creates a second user, the star, whom both tests favour. The first test follows the
 * star from their page, picks an avatar, checks what the server saved, opens the favourite
 * timeline and removes the star from its menu. The second covers an empty avatar choice, the guide
 * shown when there are no favourites, the remove item hidden when there are two, and unfollowing
 * from the star's page.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.GridView;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Thread;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Favourite users: add with an avatar from a user's page, their timeline, remove; the guide. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	/**
	 * star is what People.user returns and is passed back to People.post and People.id; starId is
	 * derived from it, and both are made anew before each test.
	 */
	private String star, starId;

	@Before
	public void setUp() throws Exception {
		People.register();
		// The star is created after login, so it is a separate user from the account whose key
		// favorites() uses.
		People.login(People.unique("133"));
		star = People.user(People.unique("明星"));
		starId = People.id(star);
	}

	/**
	 * Each call is a new request, so callers see the server state after whatever action came
	 * before.
	 */
	private JSONArray favorites() throws Exception {
		return Hosts.call(Preferences.getKey(), "user_favorite/list", null).getJSONArray("data");
	}

	/**
	 * Asked without a key; the tests rely on index i matching the tile the picker grid shows at
	 * position i.
	 */
	private static String avatar(int i) throws Exception {
		return Hosts.call(null, "user_favorite/default_avatar_list", null).getJSONArray("data").getJSONObject(i).getString("user_avatar");
	}

	/**
	 * Waits for more than one avatar because tapAvatar(pick, 1) needs position 1 to exist.
	 */
	private UserFavoriteAvatarActivity avatars(Intent i) throws Exception {
		UserFavoriteAvatarActivity pick = Robolectric.buildActivity(UserFavoriteAvatarActivity.class, i).setup().get();
		GridView grid = (GridView) pick.findViewById(R.id.gv_avatar);
		Hosts.await(() -> grid.getAdapter().getCount() > 1);
		return pick;
	}

	/**
	 * Binds a new row view from the adapter and clicks its image, so the tap does not depend on
	 * which tiles the grid has laid out.
	 */
	private static void tapAvatar(UserFavoriteAvatarActivity pick, int position) {
		GridView grid = (GridView) pick.findViewById(R.id.gv_avatar);
		grid.getAdapter().getView(position, null, grid).findViewById(R.id.iv_avatar).performClick();
	}

	@Test
	public void aUserIsFavouredWithAnAvatarTheirPostsListedAndRemoved() throws Exception {
		// Posted in this order, so the favourite timeline is expected to list newer before older.
		int older = People.post(star, "明星旧帖"), newer = People.post(star, "明星新帖");
		People.installWeChat();

		UserTimelineActivity page = UserPageTest.open(starId);
		page.header.findViewById(R.id.btn_follow).performClick();
		People.press(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult started = People.nextForResult(page, UserFavoriteAvatarActivity.class);
		// The count before the picker opens makes index shared the request the picker itself
		// sends.
		int shared = WXAPIFactory.SENT.size();
		UserFavoriteAvatarActivity pick = avatars(started.intent);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAPIFactory.SENT.get(shared)).scene);

		// The second tap moves the choice to tile 1, as avatar(1) checks below; the second test
		// shows that tapping one tile twice leaves nothing chosen.
		tapAvatar(pick, 0);
		tapAvatar(pick, 1);
		shadowOf(pick).clickMenuItem(R.id.action_compled);
		Hosts.await(() -> pick.isFinishing());
		String chosen = avatar(1);
		assertEquals(1, favorites().length());
		assertEquals(starId, favorites().getJSONObject(0).getString("user_id"));
		assertEquals(chosen, favorites().getJSONObject(0).getString("user_avatar"));
		// The result arrives as RESULT_CANCELED, yet the header must still change to "取消关注", so
		// the label has to follow the saved favourite rather than the result code.
		shadowOf(page).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		Hosts.await(() -> "取消关注".equals(People.text(page.header, R.id.btn_follow)));

		People.meTab().findViewById(R.id.ll_special_attention).performClick();
		MyFavoriteTimelineActivity timeline = Robolectric.buildActivity(MyFavoriteTimelineActivity.class, People.next(MyFavoriteTimelineActivity.class)).setup().get();
		// isLoading turning false marks the first page as loaded.
		Hosts.await(() -> !timeline.isLoading);
		assertEquals(Arrays.asList(newer, older), People.threadIds(People.list(timeline)));
		assertEquals(chosen, ((Thread) People.items(People.list(timeline)).get(0)).getFavUserAvatar());

		Menu menu = shadowOf(timeline).getOptionsMenu();
		// The remove item becomes visible once the single favourite has loaded; with two
		// favourites the second test expects it hidden.
		Hosts.await(() -> menu.findItem(R.id.action_user_favorite).isVisible());
		shadowOf(timeline).clickMenuItem(R.id.action_user_favorite);
		Hosts.await(() -> timeline.isFinishing());
		assertEquals(0, favorites().length());
	}

	@Test
	public void noAvatarIsRefusedTheGuideShowsForNoneAndOnlyOneIsRemovedFromTheTimelineOrAnyFromTheirPage() throws Exception {
		// Opens the picker directly with the star's id, without going through their page.
		Intent i = new Intent(People.app(), UserFavoriteAvatarActivity.class).putExtra("id", starId);
		UserFavoriteAvatarActivity pick = avatars(i);
		tapAvatar(pick, 0);
		tapAvatar(pick, 0);
		shadowOf(pick).clickMenuItem(R.id.action_compled);
		assertEquals("请选择头像", ShadowToast.getTextOfLatestToast());
		// Gives any late save time to show up before checking that the picker stayed open and the
		// server holds nothing.
		Hosts.settle(300);
		assertFalse(pick.isFinishing());
		assertEquals(0, favorites().length());

		// With no favourites the timeline starts the guide, then finishes itself once a second of
		// main-looper time has run.
		MyFavoriteTimelineActivity none = Robolectric.buildActivity(MyFavoriteTimelineActivity.class).setup().get();
		Hosts.await(() -> shadowOf(People.app()).peekNextStartedActivity() != null);
		UserFavoriteGuideActivity guide = Robolectric.buildActivity(UserFavoriteGuideActivity.class, People.next(UserFavoriteGuideActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(none.isFinishing());
		guide.findViewById(R.id.btn_uf_htu).performClick();
		People.next(UserFavoriteHowToUseGuideActivity.class);

		// Both favourites are added through the API, bypassing the picker.
		for (String keys : new String[] { star, People.user(People.unique("另一位")) })
			Hosts.call(Preferences.getKey(), "user_favorite/add", new JSONObject().put("target_user_id", People.id(keys)).put("target_user_avatar", avatar(0)));
		MyFavoriteTimelineActivity two = Robolectric.buildActivity(MyFavoriteTimelineActivity.class).setup().get();
		Hosts.await(() -> !shadowOf(two).getOptionsMenu().findItem(R.id.action_user_favorite).isVisible());
		assertFalse(two.isFinishing());

		UserTimelineActivity page = UserPageTest.open(starId);
		Hosts.await(() -> "取消关注".equals(People.text(page.header, R.id.btn_follow)));
		assertFalse(shadowOf(page).getOptionsMenu().findItem(R.id.action_add_blackuser).isVisible());
		// Tapping while favoured removes only the star: one favourite remains and the label goes
		// back to "特别关注".
		page.header.findViewById(R.id.btn_follow).performClick();
		Hosts.await(() -> "特别关注".equals(People.text(page.header, R.id.btn_follow)));
		assertEquals(1, favorites().length());
		// Looks for the id in quotes anywhere in the JSON, so no string field may still hold it;
		// for id 42 the search is "42" with its quotes.
		assertFalse(favorites().toString().contains("\"" + starId + "\""));
	}
}
