package com.dravivex.aside.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.dravivex.aside.Hosts;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.TimelineAdapter;
import com.dravivex.aside.common.IntentUriExtract;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.poi.Gps;
import com.dravivex.aside.poi.PositionUtil;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A place's page (aside://place/<n>) with its info and threads, the map with routes, and the hand-off to a map app. */
@RunWith(RobolectricTestRunner.class)
public class PlaceTest {

	private Application app;
	private JSONObject place;
	/**
	 * Set only by openPlace and kept so the second test can pause, stop and destroy the place page
	 * itself.
	 */
	private ActivityController<PoiTimelineActivity> placePage;

	@Before
	public void setUp() throws Exception {
		Hosts.start();
		app = RuntimeEnvironment.getApplication();
		// a fix from an earlier run: the routes start there
		Preferences.saveLocationInfo(String.valueOf(Hosts.LAT), String.valueOf(Hosts.LON), System.currentTimeMillis());
		Robolectric.buildActivity(SplashActivity.class).setup();
		// Waits for the stored config, the sign that registration is done, before any server call
		// made with the device's keys.
		Hosts.await(() -> Utility.loadObj("share_config", app) != null);
		// the place nearest to the device, as the server's place list gives it
		place = Hosts.call(Hosts.newDevice(), "place/around/" + Hosts.LON + "," + Hosts.LAT, null).getJSONArray("data").getJSONObject(0);
	}

	/** Another user posts a thread tagged with the place (the poi goes as a JSON string, as the app sends it). */
	private static void postAt(String keys, String content, JSONObject poi) throws Exception {
		// An absent poi is sent as an empty string rather than left out, so the thread is posted
		// without a place.
		Hosts.call(keys, "thread/post", new JSONObject().put("content", content).put("location", Hosts.LON + "," + Hosts.LAT)
				.put("poi", poi == null ? "" : poi.toString()));
	}

	private PoiTimelineActivity openPlace(String uid) throws Exception {
		// the link as a screen of the app follows it
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		// SOURCE_INSITE treats the link as one followed inside the app. The start it causes is
		// read from the plain activity's own queue.
		IntentUriExtract.extractIntentUri(from, Uri.parse("aside://place/" + uid), IntentUriExtract.SOURCE_INSITE);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(PoiTimelineActivity.class.getName(), next.getComponent().getClassName());
		// The place page is built from the intent the link produced, so its extras come from
		// IntentUriExtract, not from the test.
		placePage = Robolectric.buildActivity(PoiTimelineActivity.class, next).setup();
		return placePage.get();
	}

	private static TimelineAdapter rows(PoiTimelineActivity a) {
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.lv_timeline)).getRefreshableView();
		// The list wraps its adapter in a HeaderViewListAdapter once headers or footers are added.
		// Unwrapping gives the TimelineAdapter, whose position 0 is the first thread.
		return (TimelineAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static BaiduMap map(Activity a) {
		// The map controller behind a screen's bmapView, from which overlays, the info window and
		// the map status are read.
		return ((MapView) a.findViewById(R.id.bmapView)).getMap();
	}

	/** A route on the map: from my stored position to the place where the place search put it (both in map coordinates). */
	private void assertRoute(BaiduMap m) throws Exception {
		// The stored position is in GCJ-02. Converting it to BD-09 gives the map coordinates the
		// start marker must hold, to within 1e-6.
		Gps me = PositionUtil.gcj02_To_Bd09(Double.parseDouble(Preferences.getLat()), Double.parseDouble(Preferences.getLon()));
		JSONObject at = place.getJSONObject("location");
		// Exactly two overlays, the start marker first and the end marker second. Any extra
		// overlay would shift these indexes and fail the count.
		assertEquals(2, m.getOverlays().size());
		LatLng start = ((Marker) m.getOverlays().get(0)).getPosition(), end = ((Marker) m.getOverlays().get(1)).getPosition();
		assertEquals(me.getWgLat(), start.latitude, 1e-6);
		assertEquals(me.getWgLon(), start.longitude, 1e-6);
		// The end is checked only to 1e-4 degrees, about 11 m of latitude, while the start is
		// checked to 1e-6.
		assertEquals(at.getDouble("lat"), end.latitude, 1e-4);
		assertEquals(at.getDouble("lng"), end.longitude, 1e-4);
	}

	@Test
	public void placePageShowsItsThreadsAndLeadsToRoutesAndAMapApp() throws Exception {
		// Two of the three threads carry the place. The middle one carries none and must not
		// appear on the place page.
		String other = Hosts.newDevice();
		postAt(other, "广场上放风筝的人真多", place);
		postAt(other, "somewhere else", null);
		postAt(other, "升旗仪式五点开始", place);

		String uid = place.getString("uid");
		// The server's list for the place is read as the other user before the screen opens. It
		// fixes both the expected count and the order.
		JSONArray held = Hosts.call(other, "timeline/poi/" + uid + "/new", null).getJSONObject("data").getJSONArray("list");
		PoiTimelineActivity poi = openPlace(uid);
		// Waits until the rows match the server's count and the map shows its info window; either
		// one may be ready first.
		Hosts.await(() -> rows(poi).getCount() == held.length() && map(poi).getInfoWindow() != null);
		// Row i must hold the id of element i of the server list, so order is checked as well as
		// membership.
		for (int i = 0; i < held.length(); i++)
			assertEquals(held.getJSONObject(i).getInt("id"), rows(poi).getItem(i).getId());
		// newest first; the thread without the place is not among them
		assertEquals("升旗仪式五点开始", rows(poi).getItem(0).getContent());
		assertEquals("广场上放风筝的人真多", rows(poi).getItem(1).getContent());
		View info = map(poi).getInfoWindow().getView();
		assertEquals(place.getString("name"), ((TextView) info.findViewById(R.id.tv_title)).getText().toString());
		// The count label is the number of threads followed by a fixed suffix; for example, two
		// threads give 2 followed by it.
		assertEquals(held.length() + "条留言", ((TextView) info.findViewById(R.id.tv_cnt_info)).getText().toString());

		info.performClick();
		Intent next = shadowOf(poi).getNextStartedActivity();
		// MapActivity is built from the intent the info-window click started, so it receives the
		// place the page passed along.
		MapActivity mapScreen = Robolectric.buildActivity(MapActivity.class, next).setup().get();
		// Runs what the map screen queued on the main looper during setup, so the first route is
		// on the map before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// the walking route is drawn at once, then the driving one on request: each from my position to the place
		BaiduMap m = map(mapScreen);
		assertRoute(m);
		// The map is centred on the end marker: the target latitude must equal that marker's
		// latitude to 1e-9.
		assertEquals(((Marker) m.getOverlays().get(1)).getPosition().latitude, m.getMapStatus().target.latitude, 1e-9);
		mapScreen.findViewById(R.id.btn_driving).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Still exactly two markers after the driving request, so the driving route replaced the
		// walking markers rather than adding to them.
		assertRoute(m);

		// hand-off to an installed map app
		PackageInfo amap = new PackageInfo();
		amap.packageName = "com.autonavi.minimap";
		// At first only this one map app is installed, so only its button in the chooser leads
		// anywhere.
		shadowOf(app.getPackageManager()).installPackage(amap);
		mapScreen.findViewById(R.id.btn_gobaidu).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_amap_map).performClick();
		Intent handOff = shadowOf(mapScreen).getNextStartedActivity();
		// The hand-off names the app's package. It carries the place's name as dname and its
		// latitude as dlat in GCJ-02, converted from the place's BD-09 location. Only the latitude
		// is compared, to 1e-4.
		assertEquals("com.autonavi.minimap", handOff.getPackage());
		assertEquals(place.getString("name"), handOff.getData().getQueryParameter("dname"));
		Gps gcj = PositionUtil.bd09_To_Gcj02(place.getJSONObject("location").getDouble("lat"), place.getJSONObject("location").getDouble("lng"));
		assertEquals(gcj.getWgLat(), Double.parseDouble(handOff.getData().getQueryParameter("dlat")), 1e-4);
		// A successful hand-off closes the chooser.
		assertFalse(dialog.isShowing());
		PackageInfo baidu = new PackageInfo();
		baidu.packageName = "com.baidu.BaiduMap";
		shadowOf(app.getPackageManager()).installPackage(baidu);
		mapScreen.findViewById(R.id.btn_gobaidu).performClick();
		ShadowAlertDialog.getLatestDialog().findViewById(R.id.btn_baidu_map).performClick();
		handOff = shadowOf(mapScreen).getNextStartedActivity();
		assertEquals("com.baidu.BaiduMap", handOff.getPackage());
		// Once the second app is installed too, its button starts a hand-off whose data holds
		// name: followed by the URI-encoded place name.
		assertTrue(handOff.getDataString().contains("name:" + Uri.encode(place.getString("name"))));
	}

	/**
	 * Without a map app the hand-off only tells; a route that comes back after the map screen closed
	 * is not drawn, and closing the place page releases its map.
	 */
	@Test
	public void withoutAMapAppTheHandOffOnlyTellsAndAClosedMapTakesNoRoute() throws Exception {
		PoiTimelineActivity poi = openPlace(place.getString("uid"));
		// Only the info window is awaited, since this test reads no rows.
		Hosts.await(() -> map(poi).getInfoWindow() != null);
		map(poi).getInfoWindow().getView().performClick();
		// The controller is kept so the map screen can be destroyed while a route request is still
		// pending.
		ActivityController<MapActivity> screen = Robolectric.buildActivity(MapActivity.class, shadowOf(poi).getNextStartedActivity()).setup();
		MapActivity mapScreen = screen.get();
		mapScreen.findViewById(R.id.btn_gobaidu).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_baidu_map).performClick();
		// With neither app installed, each button only shows a toast naming the missing app.
		// Nothing is started and the chooser stays open.
		assertEquals("您还有没安装百度地图", ShadowToast.getTextOfLatestToast());
		dialog.findViewById(R.id.btn_amap_map).performClick();
		assertEquals("您还有没安装高德地图", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mapScreen).getNextStartedActivity());
		assertTrue(dialog.isShowing());

		// a route asked for as the screen closes is not drawn on it
		dialog.dismiss();
		// The walking request goes out, then the screen is destroyed before the looper runs, so
		// any answer arrives after destroy.
		mapScreen.findViewById(R.id.btn_walking).performClick();
		screen.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// Zero overlays after idling: a route that returns after destroy leaves the map untouched.
		assertEquals(0, map(mapScreen).getOverlays().size());

		// Runs the place page through its teardown lifecycle; afterwards its map holds no overlays
		// and no info window.
		placePage.pause().stop().destroy();
		assertTrue(map(poi).getOverlays().isEmpty());
		assertNull(map(poi).getInfoWindow());
	}
}
