/*
 * Tests the city list and a city's timeline screens against the test server. Every expected row
 * comes from the server's own answer to the same request, so the tests check order and content
 * rather than fixed data. start runs the splash, with or without a saved position, and waits until
 * the server knows the device's city or knows it has none. openCities reaches the list through the
 * same link intent the app uses. page finds a pager fragment by its tag, and assertRows compares
 * thread ids in order.
 */
package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.common.UrlAction;
import com.dravivex.aside.entity.City;
import com.dravivex.aside.entity.Thread;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cities to traverse to (aside://place_interest/list), then a city's new and hot threads. */
@RunWith(RobolectricTestRunner.class)
public class TraversingTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		// Each test starts the hosts before it touches the application or the server.
		Hosts.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts the app; with a fix from an earlier run the splash pings the server with it. */
	private void start(boolean located) throws Exception {
		// The saved position is stamped with the current time, so it looks freshly taken when the
		// splash reads it.
		if (located)
			Preferences.saveLocationInfo(String.valueOf(Hosts.LAT), String.valueOf(Hosts.LON), System.currentTimeMillis());
		Robolectric.buildActivity(SplashActivity.class).setup();
		// The wait needs two things: the share config has been saved, and the server's
		// location/where either has a city or has none, matching `located`. This way the splash's
		// ping has reached the server before the city list is requested.
		Hosts.await(() -> Utility.loadObj("share_config", app) != null
				&& located == Hosts.call(Preferences.getKey(), "location/where", null).getJSONObject("data").has("city"));
	}

	private PlaceInterestCitysActivity openCities() {
		// A plain activity serves as the starting point. The link starts the city list from it,
		// and the recorded intent builds the real screen, so any extras the link adds reach the
		// test.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		UrlAction.extractIntentUri(from, UrlAction.PLACE_INTEREST_LIST);
		return Robolectric.buildActivity(PlaceInterestCitysActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/** The rows of the timeline page at the given position of the traversing screen's pager. */
	private static ListAdapter page(TraversingActivity a, int position) {
		// "android:switcher:<pager id>:<position>" is the tag that a FragmentPagerAdapter gives to
		// the fragments it creates.
		android.support.v4.app.Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
		ListView list = ((PullToRefreshListView) f.getView().findViewById(R.id.lv_timeline)).getRefreshableView();
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static void assertRows(JSONArray held, ListAdapter rows) throws Exception {
		// The counts must match, and then the ids must match in the same order as the server
		// listed them.
		assertEquals(held.length(), rows.getCount());
		for (int i = 0; i < held.length(); i++)
			assertEquals(held.getJSONObject(i).getInt("id"), ((Thread) rows.getItem(i)).getId());
	}

	@Test
	public void citiesNearestFirstThenACitysNewAndHotThreads() throws Exception {
		start(true);
		// Another device posts two threads near the same spot. Only the first is tied to the first
		// place the server finds around it. A third device then likes that first thread, and the
		// hot page is later expected to start with it.
		String other = Hosts.newDevice();
		JSONObject place = Hosts.call(other, "place/around/121.4905,31.2397", null).getJSONArray("data").getJSONObject(0);
		int liked = Hosts.call(other, "thread/post", new JSONObject().put("content", "外滩夜景").put("location", "121.4905,31.2397")
				.put("poi", place.toString())).getJSONObject("data").getInt("id");
		Hosts.call(other, "thread/post", new JSONObject().put("content", "南京路排队").put("location", "121.4800,31.2350").put("poi", ""));
		Hosts.call(Hosts.newDevice(), "thread/" + liked + "/like", new JSONObject());

		PlaceInterestCitysActivity cities = openCities();
		ListView list = (ListView) cities.findViewById(R.id.listview);
		// The list is fetched with the app's own key, so it matches what the screen itself
		// requested.
		JSONObject held = Hosts.call(Preferences.getKey(), "place_interest/list", null).getJSONObject("data");
		JSONArray nearest = held.getJSONArray("nearest_list"), all = held.getJSONArray("all_list");
		// The screen shows the nearest cities first and all cities after them. It is loaded once
		// its row count equals the two lengths together.
		Hosts.await(() -> list.getAdapter().getCount() == nearest.length() + all.length());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Row i maps to the nearest list while i is below its length and to the all list after
			// that. With two nearest cities, row 3 is all[1].
			JSONObject city = i < nearest.length() ? nearest.getJSONObject(i) : all.getJSONObject(i - nearest.length());
			assertEquals(city.getString("title"), ((City) list.getAdapter().getItem(i)).getTitle());
		}
		// With the saved test position, the first row is expected to be 北京.
		assertEquals("北京", ((City) list.getAdapter().getItem(0)).getTitle());
		// The first row of the all section, at index nearest.length(), carries the section title
		// in tv_tag.
		TextView section = (TextView) list.getAdapter().getView(nearest.length(), null, list).findViewById(R.id.tv_tag);
		assertEquals(held.getString("all_title"), section.getText().toString());

		int shanghai = 0;
		// If 上海 is missing, getJSONObject runs past the end and throws, which fails the test.
		while (!"上海".equals(all.getJSONObject(shanghai).getString("title")))
			shanghai++;
		int position = nearest.length() + shanghai;
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		Intent next = shadowOf(cities).getNextStartedActivity();
		TraversingActivity city = Robolectric.buildActivity(TraversingActivity.class, next).setup().get();
		// The clicked city's id comes from the started intent. The test uses it to ask the server
		// for that city's new and hot timelines directly.
		int id = next.getIntExtra("id", 0);
		JSONArray fresh = Hosts.call(other, "place_interest/" + id + "/timeline/new", null).getJSONObject("data").getJSONArray("list");
		JSONArray hot = Hosts.call(other, "place_interest/" + id + "/timeline/hot", null).getJSONObject("data").getJSONArray("list");
		// Pages 0 and 1 must both exist by now. The wait ends only when each has as many rows as
		// the server returned for it.
		Hosts.await(() -> page(city, 0).getCount() == fresh.length() && page(city, 1).getCount() == hot.length());
		assertEquals("上海", city.getTitle().toString());
		assertRows(fresh, page(city, 0));
		assertRows(hot, page(city, 1));
		// The second post is the later one, so it heads the new page.
		assertEquals("南京路排队", ((Thread) page(city, 0).getItem(0)).getContent());
		assertEquals(liked, ((Thread) page(city, 1).getItem(0)).getId());

		// a row's place tag opens that place's page
		ListView rows = ((PullToRefreshListView) city.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1")
				.getView().findViewById(R.id.lv_timeline)).getRefreshableView();
		// The row is built with the hot page's ListView as its parent, and its ll_poi area is
		// clicked.
		page(city, 1).getView(0, null, rows).findViewById(R.id.ll_poi).performClick();
		// The started activity is read from the application's shadow, not from the city screen's.
		next = shadowOf(app).getNextStartedActivity();
		assertEquals(PoiTimelineActivity.class.getName(), next.getComponent().getClassName());
		// The place page receives the uid of the place that was sent as the liked thread's poi.
		assertEquals(place.getString("uid"), next.getStringExtra("uid"));
	}

	@Test
	public void withoutAPositionTheListHasNoNearestSection() throws Exception {
		// No position is saved here, so start waits until the server reports no city for the
		// device.
		start(false);
		PlaceInterestCitysActivity cities = openCities();
		ListView list = (ListView) cities.findViewById(R.id.listview);
		JSONArray all = Hosts.call(Preferences.getKey(), "place_interest/list", null).getJSONObject("data").getJSONArray("all_list");
		// Without a position, the list holds only the all cities.
		Hosts.await(() -> list.getAdapter().getCount() == all.length());
		assertEquals(all.getJSONObject(0).getString("title"), ((City) list.getAdapter().getItem(0)).getTitle());
		// The first row's section tag is hidden, which shows that no nearest section comes before
		// it.
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.tv_tag).getVisibility());
	}
}
