package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.CommentAdapter;
import com.dravivex.aside.entity.Image;
import com.dravivex.aside.topic.TopicTimelineActivity;
import com.dravivex.widget.photo.GalleryActivity;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J11 open a thread, J13 delete, J14 reactions. */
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
		Hosts.call(owner, "user/phonenumber/login", new JSONObject().put("country_code", "86").put("phone_number", "13800000011"));
		int topic = Hosts.call(owner, "forum/create", new JSONObject().put("title", "周末去哪").put("type", 0).put("is_open", 1))
				.getJSONObject("data").getInt("id");
		String url = "http://example.org/page", pic1 = Hosts.server.url() + "photo/a.png", pic2 = Hosts.server.url() + "photo/b.png";
		int id = Threads.post(owner, "forum/" + topic + "/thread/post", "看这里 " + url, pic1, pic2).getInt("id");
		int n = 21; // one more than a page
		int[] ids = new int[n];
		for (int i = 0; i < n; i++)
			ids[i] = Threads.comment(commenter, id, "评论" + i);
		Hosts.call(Hosts.newDevice(), "thread/" + id + "/comment/" + ids[5] + "/like", null);

		DetailActivity a = Threads.loaded(Robolectric.buildActivity(DetailActivity.class,
				new Intent(app, DetailActivity.class).putExtra("threadId", id)).setup().get());
		assertEquals("看这里 " + url, ((TextView) a.findViewById(R.id.tv_content)).getText().toString());

		// the liked comment heads the list as hot, then the first page from the first comment
		CommentAdapter list = Threads.comments(a);
		assertEquals(1 + 20, list.getCount() - 1);
		assertEquals("评论5", list.getItem(0).getContent());
		assertEquals("热门评论", ((TextView) Threads.row(a, 0).findViewById(R.id.tv_comment_tag)).getText().toString());
		assertEquals("评论0", list.getItem(1).getContent());
		assertEquals("全部评论", ((TextView) Threads.row(a, 1).findViewById(R.id.tv_comment_tag)).getText().toString());
		// scrolling stops at the end: the second page follows
		ListView lv = Threads.list(a);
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
		assertEquals(url, next.getDataString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_from).getVisibility());
		assertEquals("周末去哪", ((TextView) a.findViewById(R.id.tv_poi)).getText().toString());
		a.findViewById(R.id.ll_from).performClick();
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(TopicTimelineActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(topic, next.getIntExtra("topicId", 0));
		View pic = a.findViewById(R.id.iv_pic);
		int w = a.getResources().getDisplayMetrics().widthPixels;
		pic.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, w / 2f, 10, 0));
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("position", -1)); // the middle third: the second picture
		@SuppressWarnings("unchecked")
		ArrayList<Image> imgs = (ArrayList<Image>) next.getSerializableExtra("image_list");
		assertEquals(pic2, imgs.get(1).getImgOriginalUrl());
		assertTrue(Robolectric.buildActivity(GalleryActivity.class, next).setup().get().getTitle().toString().startsWith("2/"));
	}
}
