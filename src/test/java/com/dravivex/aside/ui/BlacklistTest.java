/*
 * Blocks users from the options menu on their timeline page and checks the result both on the
 * server and in BlackListActivity. setUp registers and logs in a fresh user; block() drives the
 * menu and its confirm dialog, then waits for the menu title to flip; blocked() reads the server's
 * list for comparison. Unblocking is tried from a list row's button and from the same menu item on
 * the user's page.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Blocking from a user's page; the blacklist from the Me tab lists and unblocks. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

	@Before
	public void setUp() throws Exception {
		People.register();
		People.login(People.unique("132"));
	}

	private List<String> blocked() throws Exception {
		// The server's own list, kept in its order and reduced to user ids, so it can be compared
		// with the screen's rows.
		JSONArray list = Hosts.call(Preferences.getKey(), "blackuser/list", null).getJSONObject("data").getJSONArray("list");
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++)
			out.add(list.getJSONObject(i).getString("user_id"));
		return out;
	}

	private static MenuItem blockItem(UserTimelineActivity page) {
		return shadowOf(page).getOptionsMenu().findItem(R.id.action_add_blackuser);
	}

	private void block(String userId) throws Exception {
		UserTimelineActivity page = UserPageTest.open(userId);
		assertEquals("拉黑此人", blockItem(page).getTitle().toString());
		shadowOf(page).clickMenuItem(R.id.action_add_blackuser);
		People.press(DialogInterface.BUTTON_POSITIVE);
		// The flipped menu title is the sign that the block has been applied and the page
		// refreshed.
		Hosts.await(() -> "解除拉黑".equals(blockItem(page).getTitle().toString()));
	}

	@Test
	public void blockedUsersAreListedNewestFirstAndUnblockedFromTheListOrTheirPage() throws Exception {
		String first = People.id(People.user(People.unique("讨厌甲")));
		String second = People.id(People.user(People.unique("讨厌乙")));
		block(first);
		block(second);
		// The second user blocked comes first, so the list runs newest first.
		assertEquals(Arrays.asList(second, first), blocked());

		People.meTab().findViewById(R.id.ll_black_user).performClick();
		BlackListActivity screen = Robolectric.buildActivity(BlackListActivity.class, People.next(BlackListActivity.class)).setup().get();
		Hosts.await(() -> !screen.isLoading);
		ListView list = People.list(screen);
		List<String> rows = new ArrayList<String>();
		for (Object u : People.items(list))
			rows.add(((UserInfo) u).getUserId());
		assertEquals(Arrays.asList(second, first), rows);
		// The header count is skipped and one is added, so this is the second data row: the first
		// user blocked.
		list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list).findViewById(R.id.btn_remove_blackuser).performClick();
		Hosts.await(() -> People.items(list).size() == 1);
		assertEquals(Arrays.asList(second), blocked());

		UserTimelineActivity page = UserPageTest.open(second);
		Hosts.await(() -> "解除拉黑".equals(blockItem(page).getTitle().toString()));
		// While the user is blocked, the page hides both the follow and the message buttons.
		assertEquals(View.GONE, page.header.findViewById(R.id.btn_follow).getVisibility());
		assertEquals(View.GONE, page.header.findViewById(R.id.btn_send_msg).getVisibility());
		// On a blocked user's page the same menu item unblocks at once, with no confirm dialog
		// pressed.
		shadowOf(page).clickMenuItem(R.id.action_add_blackuser);
		Hosts.await(() -> "拉黑此人".equals(blockItem(page).getTitle().toString()));
		assertEquals(0, blocked().size());
	}
}
