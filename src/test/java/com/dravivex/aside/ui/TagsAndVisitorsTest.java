package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Tag;
import com.dravivex.aside.entity.Visitor;
import com.dravivex.widget.HorizontalListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J29: tags on me from the Me tab (attach, detach, create); J30: who visited my page. */
@RunWith(RobolectricTestRunner.class)
public class TagsAndVisitorsTest {

	private MainActivity main;
	private View me;
	private String myId;

	@Before
	public void setUp() throws Exception {
		People.register();
		People.login("134" + System.nanoTime() % 100000000L);
		myId = Preferences.getAccountId();
	}

	private void openMe() throws Exception {
		main = People.meTab();
		me = main.getWindow().getDecorView();
		Hosts.await(() -> me.findViewById(R.id.ll_login_info).getVisibility() == View.VISIBLE);
	}

	/** My tags as the server holds them: word and whether I attached it myself. */
	private List<String> myTags() throws Exception {
		JSONArray list = Hosts.call(Preferences.getKey(), "user_tag/" + myId + "/my", null).getJSONObject("data").getJSONArray("list");
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++)
			out.add(list.getJSONObject(i).getString("word") + (list.getJSONObject(i).getBoolean("is_me_attach") ? "+me" : ""));
		return out;
	}

	@Test
	public void tagsAreAttachedDetachedAndCreatedAndTheMeTabShowsThem() throws Exception {
		String word = "爱笑" + System.nanoTime() % 100000L, mine = "早起" + System.nanoTime() % 100000L;
		Hosts.call(People.user("朋友" + System.nanoTime() % 100000L), "user_tag/create", new JSONObject().put("user_id", myId).put("word", word));
		openMe();
		me.findViewById(R.id.ll_tags).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		TagListActivity tags = Robolectric.buildActivity(TagListActivity.class, started.intent).setup().get();
		GridView grid = (GridView) tags.findViewById(R.id.gv_tag);
		Hosts.await(() -> grid.getAdapter().getCount() > 0);
		Tag first = (Tag) grid.getAdapter().getItem(0);
		assertEquals(word, first.getTitle());
		assertFalse(first.isAttachMe());

		grid.performItemClick(null, 0, 0);
		Hosts.await(() -> first.isAttachMe());
		assertEquals(Arrays.asList(word + "+me"), myTags());
		grid.performItemClick(null, 0, 0);
		Hosts.await(() -> !first.isAttachMe());
		assertEquals(Arrays.asList(word), myTags());

		EditText field = (EditText) tags.findViewById(R.id.et_tag);
		field.setText(mine);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Hosts.await(() -> field.getText().length() == 0);
		Tag created = (Tag) grid.getAdapter().getItem(grid.getAdapter().getCount() - 1);
		assertEquals(mine, created.getTitle());
		assertTrue(myTags().contains(mine + "+me"));

		tags.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(tags).getResultIntent().getBooleanExtra("need_refresh", false));
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(tags).getResultIntent());
		HorizontalListView strip = (HorizontalListView) me.findViewById(R.id.hl_tags);
		Hosts.await(() -> strip.getVisibility() == View.VISIBLE && strip.getAdapter().getCount() == 2);
	}

	@Test
	public void visitorsAreListedNewestFirstAndOpenTheirPages() throws Exception {
		String early = People.user("早到" + System.nanoTime() % 100000L), late = People.user("晚到" + System.nanoTime() % 100000L);
		Hosts.call(early, "user_info/" + myId, null);
		Hosts.call(late, "user_info/" + myId, null);
		openMe();
		Hosts.await(() -> ((HorizontalListView) me.findViewById(R.id.hl_visitors)).getAdapter().getCount() == 2);
		me.findViewById(R.id.ll_visitor).performClick();
		VisitorActivity visitors = Robolectric.buildActivity(VisitorActivity.class, People.next(VisitorActivity.class)).setup().get();
		ListView list = (ListView) visitors.findViewById(R.id.listview);
		List<String> ids = new ArrayList<String>();
		for (Object v : People.items(list))
			ids.add(((Visitor) v).getUser().getAccountId());
		assertEquals(Arrays.asList(People.id(late), People.id(early)), ids);

		list.performItemClick(null, 1, 0);
		assertEquals(People.id(early), People.next(UserTimelineActivity.class).getStringExtra("userId"));
	}
}
