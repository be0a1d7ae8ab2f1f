package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Visitor;
import com.dravivex.widget.HorizontalListView;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Me tab with its counters and badges, my posts, threads I joined, my homepage; visitors. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {

	private String myId;
	private String other;
	/**
	 * first and second are my two threads, and theirs is the neighbour's thread. onMyBoard is the
	 * id of the post the neighbour wrote on my board.
	 */
	private int first, second, theirs, onMyBoard;

	@Before
	public void setUp() throws Exception {
		People.register();
		People.login(People.unique("137"));
		myId = Preferences.getAccountId();
		first = People.post(Preferences.getKey(), "我的第一帖");
		second = People.post(Preferences.getKey(), "我的第二帖");
		other = People.user(People.unique("邻居"));
		theirs = People.post(other, "邻居的帖子");
		// Liking the neighbour's thread makes it the one entry in my joined-threads list.
		Hosts.call(Preferences.getKey(), "thread/" + theirs + "/like", null);
		// Opening my user_info as the neighbour counts as one view and one visitor.
		Hosts.call(other, "user_info/" + myId, null);
		Hosts.call(other, "thread/" + first + "/like", null);
		// The neighbour's post on my board is what lights the new-board badge with 1.
		onMyBoard = Hosts.call(other, "user_message_board/" + myId + "/thread/post",
				new JSONObject().put("content", "给你留言").put("location", Hosts.LON + "," + Hosts.LAT).put("ptype", 1))
				.getJSONObject("data").getInt("id");
	}

	@Test
	public void theMeTabCountsAndBadgesWhatOthersDidAndItsRowsOpenMyLists() throws Exception {
		View me = People.meTab();
		// The threads count is 2 from first and second. The view count of 1 comes from the
		// neighbour's visit, and the like count of 1 from the like on first.
		Hosts.await(() -> "2".equals(People.text(me, R.id.tv_thread_cnt)));
		assertEquals("1", People.text(me, R.id.tv_view_cnt));
		assertEquals("1", People.text(me, R.id.tv_like_cnt));
		assertEquals(View.VISIBLE, me.findViewById(R.id.tv_new_borad).getVisibility());
		assertEquals("1", People.text(me, R.id.tv_new_borad));
		assertEquals(View.VISIBLE, me.findViewById(R.id.tv_no_tag).getVisibility());
		assertEquals(1, ((HorizontalListView) me.findViewById(R.id.hl_visitors)).getAdapter().getCount());

		me.findViewById(R.id.ll_my_borad).performClick();
		People.next(MyboardActivity.class);
		// Opening the board from its row hides the badge, which becomes INVISIBLE rather than
		// GONE.
		assertEquals(View.INVISIBLE, me.findViewById(R.id.tv_new_borad).getVisibility());

		me.findViewById(R.id.ll_my_post).performClick();
		MyPostActivity posts = Robolectric.buildActivity(MyPostActivity.class, People.next(MyPostActivity.class)).setup().get();
		Hosts.await(() -> !posts.isLoading);
		// The later post comes first, so second precedes first.
		assertEquals(Arrays.asList(second, first), People.threadIds(People.list(posts)));

		me.findViewById(R.id.ll_my_join).performClick();
		MyJoinTimelineActivity joined = Robolectric.buildActivity(MyJoinTimelineActivity.class, People.next(MyJoinTimelineActivity.class)).setup().get();
		Hosts.await(() -> !joined.isLoading);
		assertEquals(Arrays.asList(theirs), People.threadIds(People.list(joined)));
	}

	@Test
	public void myHomepageShowsMyProfileAndSwitchesBetweenTimelineAndBoard() throws Exception {
		MyTimelineActivity home = Robolectric.buildActivity(MyTimelineActivity.class).setup().get();
		ListView list = People.list(home);
		// Position 1 of the list's adapter is the profile header. It becomes visible once the
		// profile has loaded.
		View header = list.getAdapter().getView(1, null, list);
		Hosts.await(() -> !home.isLoading && header.getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList(second, first), People.threadIds(list));

		assertEquals(Preferences.getUserName(), People.text(header, R.id.tv_username));
		header.findViewById(R.id.rb_msg_bord).performClick();
		Hosts.await(() -> !home.isLoading);
		assertEquals(Arrays.asList(onMyBoard), People.threadIds(list));
		assertEquals(View.VISIBLE, home.findViewById(R.id.btn_go_msg).getVisibility());
	}

	@Test
	public void eachHomepageTabKeepsItsOwnListAndPagesWhateverTheOrderOfReplies() throws Exception {
		List<Integer> mine = new ArrayList<Integer>();
		// Each new id is inserted at the front, so mine ends up newest first. 19 new threads plus
		// second and first make 21, and the first page shows the first 20 of them.
		for (int i = 0; i < 19; i++) // 21 threads of mine: two pages
			mine.add(0, People.post(Preferences.getKey(), "又一帖" + i));
		mine.addAll(Arrays.asList(second, first));
		MyTimelineActivity home = Robolectric.buildActivity(MyTimelineActivity.class).setup().get();
		ListView list = People.list(home);
		View header = list.getAdapter().getView(1, null, list);
		Hosts.await(() -> !home.isLoading && header.getVisibility() == View.VISIBLE);
		assertEquals(mine.subList(0, 20), People.threadIds(list));

		// the timeline is pulled to refresh, and the board chosen before the timeline's reply is back
		PullToRefreshListView pull = (PullToRefreshListView) home.findViewById(R.id.lv_timeline);
		// The timeline's refresh is in flight when the board tab is chosen.
		pull.setRefreshing();
		header.findViewById(R.id.rb_msg_bord).performClick();
		Hosts.await(() -> !home.isLoading && People.threadIds(list).equals(Arrays.asList(onMyBoard)));
		// Once the board shows, 300 ms more gives the late timeline reply time to arrive. The
		// board list must still be shown after it.
		Hosts.settle(300);
		assertEquals(Arrays.asList(onMyBoard), People.threadIds(list));

		// back on the timeline, from what it holds; its end brings its own second page
		header.findViewById(R.id.rb_timeline).performClick();
		// Switching back shows the held timeline page at once, without any request.
		assertEquals(mine.subList(0, 20), People.threadIds(list));
		// The first call reports a view whose last item is not visible. The second reports all
		// items visible, which reaches the end of the list and loads page two, so the list becomes
		// all 21 ids.
		pull.onScroll(list, 0, 1, list.getCount());
		pull.onScroll(list, 0, list.getCount(), list.getCount());
		Hosts.await(() -> People.threadIds(list).equals(mine));
	}

	@Test
	public void theGoToMeSignalShowsTheMeTab() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling the main looper lets the registered receiver handle the broadcast. It switches
		// the pager to page 3 and checks rb_me.
		main.sendBroadcast(new Intent(MainActivity.GO_TO_ME));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(((RadioButton) main.findViewById(R.id.rb_me)).isChecked());
	}

	@Test
	public void visitorsAreListedNewestFirstAndOpenTheirPages() throws Exception {
		String later = People.user(People.unique("晚到"));
		// This later visit must list before the neighbour's, so the visitor list is newest first.
		Hosts.call(later, "user_info/" + myId, null);
		View me = People.meTab();
		Hosts.await(() -> ((HorizontalListView) me.findViewById(R.id.hl_visitors)).getAdapter().getCount() == 2);
		me.findViewById(R.id.ll_visitor).performClick();
		VisitorActivity visitors = Robolectric.buildActivity(VisitorActivity.class, People.next(VisitorActivity.class)).setup().get();
		ListView list = (ListView) visitors.findViewById(R.id.listview);
		List<String> ids = new ArrayList<String>();
		for (Object v : People.items(list))
			ids.add(((Visitor) v).getUser().getAccountId());
		assertEquals(Arrays.asList(People.id(later), People.id(other)), ids);
		// Position 1 is the earlier visitor, the neighbour, whose account id arrives as the userId
		// extra.
		list.performItemClick(null, 1, 0);
		assertEquals(People.id(other), People.next(UserTimelineActivity.class).getStringExtra("userId"));
	}
}
