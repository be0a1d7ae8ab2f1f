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

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Tag;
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

/** Tags on me from the Me tab: attach, detach, create. */
@RunWith(RobolectricTestRunner.class)
public class TagsTest {

	private String myId;

	@Before
	public void setUp() throws Exception {
		People.register();
		People.login(People.unique("134"));
		myId = Preferences.getAccountId();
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
		String word = People.unique("爱笑"), mine = People.unique("早起");
		// Another user creates the tag on me, so it starts in my list without my own attachment.
		Hosts.call(People.user(People.unique("朋友")), "user_tag/create", new JSONObject().put("user_id", myId).put("word", word));
		View me = People.meTab();
		MainActivity main = (MainActivity) me.getContext();
		me.findViewById(R.id.ll_tags).performClick();
		ShadowActivity.IntentForResult started = People.nextForResult(main, TagListActivity.class);
		TagListActivity tags = Robolectric.buildActivity(TagListActivity.class, started.intent).setup().get();
		GridView grid = (GridView) tags.findViewById(R.id.gv_tag);
		// The grid fills only after its request answers, so the first item is read once the
		// adapter has any.
		Hosts.await(() -> grid.getAdapter().getCount() > 0);
		Tag first = (Tag) grid.getAdapter().getItem(0);
		assertEquals(word, first.getTitle());
		assertFalse(first.isAttachMe());

		// Tapping the same item toggles attachment: the first tap attaches and the second
		// detaches. Each wait watches the same Tag object the adapter holds.
		grid.performItemClick(null, 0, 0);
		Hosts.await(() -> first.isAttachMe());
		assertEquals(Arrays.asList(word + "+me"), myTags());
		grid.performItemClick(null, 0, 0);
		Hosts.await(() -> !first.isAttachMe());
		assertEquals(Arrays.asList(word), myTags());

		EditText field = (EditText) tags.findViewById(R.id.et_tag);
		field.setText(mine);
		// Done on the keyboard submits the word. The field is cleared once the tag is created,
		// which is what the wait watches for.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Hosts.await(() -> field.getText().length() == 0);
		// The created tag is appended as the grid's last item.
		Tag created = (Tag) grid.getAdapter().getItem(grid.getAdapter().getCount() - 1);
		assertEquals(mine, created.getTitle());
		assertTrue(myTags().contains(mine + "+me"));

		// Back sets a result flagged need_refresh. Handing that result to the main screen makes
		// the Me tab reload its strip, which then shows both tags.
		tags.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(tags).getResultIntent().getBooleanExtra("need_refresh", false));
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(tags).getResultIntent());
		HorizontalListView strip = (HorizontalListView) me.findViewById(R.id.hl_tags);
		Hosts.await(() -> strip.getVisibility() == View.VISIBLE && strip.getAdapter().getCount() == 2);
	}
}
