/*
 * Shows one place, read from the launching intent's "placeInfo" extra, on a map and plans routes
 * to it from the position stored in Preferences. initMap centres the map on the place, labels it
 * and starts a walking search. The result of that search, and of the driving and walking buttons,
 * arrives in the shared listener, which draws the first route line as an overlay. Coordinates pass
 * through getBaiduLatLng before most map and search calls. A third button opens a chooser that
 * hands the trip to an installed external map app, and onDestroy releases the search and map view.
 */
package com.dravivex.aside.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviPara;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.dravivex.aside.R;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.PlaceInfo;
import com.dravivex.aside.share.ShareUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 地图详情
 */
public class MapActivity extends Activity {
	/**
	 * Alias of this, so the anonymous listeners can pass the activity as a Context.
	 */
	private Activity context;
	/**
	 * Created in initMap and shared by the first walking search and both route buttons; every
	 * result goes to listener.
	 */
	private RoutePlanSearch search;
	/**
	 * Taken from mapView in initMap; the buttons clear it and the listener draws overlays on it.
	 */
	private BaiduMap mBaiduMap;
	private MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		context = this;
		// Final so the click listeners can capture it; every later step reads
		// placeInfo.getPlace().getLocation(), so the extra has to be present.
		final PlaceInfo placeInfo = (PlaceInfo) getIntent().getSerializableExtra(
				"placeInfo");
		// Runs before the buttons are wired, so search and mBaiduMap exist before any click can
		// use them.
		initMap(placeInfo);
		setTitle("地图详情");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.btn_driving).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removes the place label and any earlier route overlay, so only the new
						// route is shown.
						mBaiduMap.clear();
						double lat = placeInfo.getPlace().getLocation().getWgLat();
						double lon = placeInfo.getPlace().getLocation().getWgLon();
						LatLng point = new LatLng(lat, lon);
						// Start point is the position kept in Preferences, converted like the
						// destination before being sent to the search.
						LatLng myPoint = new LatLng(Double.valueOf(Preferences
								.getLat()), Double.valueOf(Preferences.getLon()));
						PlanNode st = PlanNode.withLocation(getBaiduLatLng(myPoint));
						PlanNode ed = PlanNode.withLocation(getBaiduLatLng(point));
						// The result arrives asynchronously in listener.onGetDrivingRouteResult.
						search.drivingSearch((new DrivingRoutePlanOption())
								.from(st).to(ed));
					}
				});
		findViewById(R.id.btn_walking).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mBaiduMap.clear();
				double lat = placeInfo.getPlace().getLocation().getWgLat();
				double lon = placeInfo.getPlace().getLocation().getWgLon();
				LatLng point = new LatLng(lat, lon);
				LatLng myPoint = new LatLng(
						Double.valueOf(Preferences.getLat()),
						Double.valueOf(Preferences.getLon()));
				PlanNode st = PlanNode.withLocation(getBaiduLatLng(myPoint));
				PlanNode ed = PlanNode.withLocation(getBaiduLatLng(point));
				// Same steps as the driving button; the result goes to
				// listener.onGetWalkingRouteResult.
				search.walkingSearch((new WalkingRoutePlanOption())
						.from(st).to(ed));
			}
		});
		findViewById(R.id.btn_gobaidu).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMapSelect(placeInfo);
			}
		});

	}

	/**
	 * 使用百度地图进行导航
	 */
	public void startBaidu(PlaceInfo placeInfo) {
		// Fills the navigation parameters with the stored position as start and the place as end,
		// both converted; if the installed app cannot navigate, the exception is caught and
		// nothing else happens.
		double lat = placeInfo.getPlace().getLocation().getWgLat();
		double lon = placeInfo.getPlace().getLocation().getWgLon();
		LatLng point = new LatLng(lat, lon);
		LatLng myPoint = new LatLng(Double.valueOf(Preferences.getLat()),
				Double.valueOf(Preferences.getLon()));
		NaviPara para = new NaviPara();
		para.startPoint = getBaiduLatLng(myPoint);
		para.startName = "我的位置";
		para.endPoint = getBaiduLatLng(point);
		para.endName = placeInfo.getTitle();
		try {
			BaiduMapNavigation.openBaiduMapNavi(para, this);
		} catch (BaiduMapAppNotSupportNaviException e) {

		}
	}

	// 高德地图应用启动方式，指定起点, 终点
	private void startAmap(PlaceInfo placeInfo) {
		String endName = placeInfo.getTitle();
		double lat = placeInfo.getPlace().getLocation().getWgLat();
		double lon = placeInfo.getPlace().getLocation().getWgLon();
		LatLng point = new LatLng(lat, lon);
		LatLng myPoint = new LatLng(Double.valueOf(Preferences.getLat()),
				Double.valueOf(Preferences.getLon()));
		// Carries the unconverted coordinates, and only the destination name goes through
		// Uri.encode, so a title containing spaces or '&' cannot split the query.
		String dat = "androidamap://route?sourceApplication=softname&slat="
				+ myPoint.latitude + "&slon=" + myPoint.longitude
				+ "&sname=我的位置&dlat=" + point.latitude + "&dlon="
				+ point.longitude + "&dname=" + Uri.encode(endName) + "&dev=0&m=0&t=4&showType=1";
		Intent intent = new Intent("android.intent.action.VIEW",
				Uri.parse(dat));
		// Restricts the intent to that one app; startActivity throws ActivityNotFoundException
		// when it is absent, which is why showMapSelect checks installation first.
		intent.setPackage("com.autonavi.minimap");
		startActivity(intent); // 启动调用
	}

	/**
	 * Each button first checks through ShareUtil.validateApp that its app is installed; the dialog
	 * is dismissed only after a launch, otherwise a toast is shown and the chooser stays open.
	 */
	private void showMapSelect(final PlaceInfo placeInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(context).inflate(R.layout.list_map,
				null);
		builder.setView(view);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Created before the buttons are wired so their handlers can dismiss it.
		final Dialog dialog = builder.create();
		view.findViewById(R.id.btn_baidu_map).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (ShareUtil.validateApp(context, "com.baidu.BaiduMap")) {
							startBaidu(placeInfo);
							dialog.dismiss();
						} else {
							Toast.makeText(context, "您还有没安装百度地图",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		view.findViewById(R.id.btn_amap_map).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (ShareUtil.validateApp(context, "com.autonavi.minimap")) {
							startAmap(placeInfo);
							dialog.dismiss();
						} else {
							Toast.makeText(context, "您还有没安装高德地图",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		// 显示弹窗
		dialog.show();
	}

	/**
	 * 添加位置标注
	 * 
	 * @param mBaiduMap
	 * @param point
	 */
	private void addMark(BaiduMap mBaiduMap, LatLng point) {
		// Marker uses the ic_poi_icon drawable at the given point.
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(R.drawable.ic_poi_icon);
		// 构建MarkerOption，用于在地图上添加Marker
		OverlayOptions option = new MarkerOptions().position(point).icon(bitmap)
				.title("test");
		// 在地图上添加Marker，并显示
		mBaiduMap.addOverlay(option);
	}

	/**
	 * 添加位置标注
	 * 
	 * @param mBaiduMap
	 * @param point
	 * @param tip
	 */
	private void addMarkTip(BaiduMap mBaiduMap, LatLng point, String tip) {
		// The label is a styled TextView shown as an info window rather than a marker.
		TextView textView = new TextView(context);
		textView.setText(tip);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(16);
		textView.setTextColor(getResources().getColor(R.color.poi_title));
		textView.setBackgroundResource(R.drawable.ic_poi_name_bg);
		// The -50 y offset shifts the label away from the point itself.
		InfoWindow mInfoWindow = new InfoWindow(textView, point, -50);
		mBaiduMap.showInfoWindow(mInfoWindow);
	}

	/**
	 * 定位地图中心点
	 * 
	 * @param mBaiduMap
	 * @param point
	 */
	private void setLocation(BaiduMap mBaiduMap, LatLng point, int zoom) {
		// Sets centre and zoom in one update; initMap uses zoom 16, the driving result uses 17 for
		// short routes.
		MapStatus mMapStatus = new MapStatus.Builder().target(point).zoom(zoom)
				.build();
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		mBaiduMap.setMapStatus(mMapStatusUpdate);
	}

	/**
	 * 地图初始设置
	 * 
	 * @param placeInfo
	 */
	private void initMap(PlaceInfo placeInfo) {
		double lat = placeInfo.getPlace().getLocation().getWgLat();
		double lon = placeInfo.getPlace().getLocation().getWgLon();
		LatLng point = new LatLng(lat, lon);
		LatLng myPoint = new LatLng(Double.valueOf(Preferences.getLat()),
				Double.valueOf(Preferences.getLon()));
		mapView = (MapView) findViewById(R.id.bmapView);
		// The map is display-only, with no zoom buttons.
		mapView.setClickable(false);
		mapView.showZoomControls(false);
		mBaiduMap = mapView.getMap();
		setLocation(mBaiduMap, getBaiduLatLng(point), 16);
		addMarkTip(mBaiduMap, getBaiduLatLng(point), placeInfo.getTitle());
		PlanNode st = PlanNode.withLocation(getBaiduLatLng(myPoint));
		PlanNode ed = PlanNode.withLocation(getBaiduLatLng(point));
		// The listener is registered before the first search so its result is not lost.
		search = RoutePlanSearch.newInstance();
		search.setOnGetRoutePlanResultListener(listener);
		// A walking route is shown by default when the screen opens.
		search.walkingSearch((new WalkingRoutePlanOption()).from(st).to(ed));
	}

	/**
	 * Initialised as a field, so it already exists when onCreate calls initMap; transit routes are
	 * never requested, so that callback is empty.
	 */
	OnGetRoutePlanResultListener listener = new OnGetRoutePlanResultListener() {

		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult result) {
			// Any error shows the toast; a null result stops here, an ambiguous address returns
			// below, and other errors fall through without drawing.
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				Toast.makeText(context, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
				if (result == null) {
					return;
				}
			}
			if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
				// 起终点或途经点地址有岐义
				return;
			}
			if (result.error == SearchResult.ERRORNO.NO_ERROR) {
				WalkingRouteOverlay overlay = new WalkingRouteOverlay(
						mBaiduMap);
				// The overlay becomes the marker click listener, replacing any earlier one, so its
				// markers respond to taps.
				mBaiduMap.setOnMarkerClickListener(overlay);
				// Only the first of the returned route lines is drawn; its distance is just
				// logged.
				WalkingRouteLine line = result.getRouteLines().get(0);
				int distance = line.getDistance();
				System.out.println("distance:" + distance);
				overlay.setData(line);
				overlay.addToMap();
			}
		}

		@Override
		public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
		}

		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult result) {
			// Results with any error are ignored without a message.
			if (result.error == SearchResult.ERRORNO.NO_ERROR) {
				DrivingRouteOverlay overlay = new DrivingRouteOverlay(mBaiduMap);
				mBaiduMap.setOnMarkerClickListener(overlay);
				DrivingRouteLine line = result.getRouteLines().get(0);
				// A route shorter than 500 recentres the map on the stored position at zoom 17,
				// e.g. a 300-long route zooms closer; longer routes keep the current view.
				if (line.getDistance() < 500) {
					LatLng myPoint = new LatLng(
							Double.valueOf(Preferences.getLat()),
							Double.valueOf(Preferences.getLon()));
					setLocation(mBaiduMap, myPoint, 17);
				}
				overlay.setData(line);
				overlay.addToMap();
			}
		}
	};

	private LatLng getBaiduLatLng(LatLng sourceLatLng) {
		// A new converter per call turns a point of type COMMON into the map SDK's own
		// coordinates.
		CoordinateConverter converter = new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.COMMON);
		converter.coord(sourceLatLng);
		return converter.convert();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button finishes the screen; true is returned for every item.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the route search, so no result reaches the closed screen, and the map view.
		search.destroy();
		mapView.onDestroy();
		super.onDestroy();
	}
}
