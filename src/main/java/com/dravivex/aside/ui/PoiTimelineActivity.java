/*
 * Shows the threads posted at one point of interest, identified by the uid extra, under a map
 * header that marks the point. onCreate starts two independent requests. getList fills
 * TimelineAdapter page by page through the shared Page object. getPoiInfo loads the place details,
 * which initHeader turns into a centred, marked map with an info window. Tapping the map or the
 * info window opens MapActivity with those details, and the header's MapView is driven through
 * this screen's resume, pause and destroy callbacks.
 */
package com.dravivex.aside.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.CoordinateConverter.CoordType;
import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.TimelineAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.entity.PlaceInfo;
import com.dravivex.aside.entity.Thread;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase.OnLastItemVisibleListener;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

@SuppressLint("NewApi")
public class PoiTimelineActivity extends BaseActivity {
	
	private Page<Thread> page;
	private PullToRefreshListView listView;
	private TimelineAdapter adapter;
	/**
	 * Header row inflated in onCreate; its map is configured only when initHeader runs.
	 */
	private View header;
	private MapView mapView;
	/**
	 * Null until getPoiInfo succeeds; the map click listener that reads it is registered only
	 * afterwards, by initHeader.
	 */
	private PlaceInfo placeInfo; //商圈信息
	/**
	 * Read from the launching intent and sent with both the thread-list request and the place-info
	 * request.
	 */
	private String uid;//poi的ID
	/**
	 * Adapter index of the last opened thread, used to mark it liked when DetailActivity returns.
	 */
	private int clickPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any layout is inflated, including the header that holds the MapView.
		SDKInitializer.initialize(getApplicationContext());
		
		setContentView(R.layout.fragment_list);
		setTitle("留言板");
		getActionBar().setDisplayHomeAsUpEnabled(true);

		uid = getIntent().getStringExtra("uid");
		page = new Page<Thread>();
		listView = (PullToRefreshListView) findViewById(R.id.lv_timeline);
		listView.getLoadingLayoutProxy().setPullLabel("");
		listView.getLoadingLayoutProxy().setRefreshingLabel("");
		listView.getLoadingLayoutProxy().setReleaseLabel("");
		listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
		
		//添加listview的头部view显示百度地图
		header = LayoutInflater.from(context).inflate(R.layout.poi_map_info_header, null); 
		mapView = (MapView) header.findViewById(R.id.bmapView);

		listView.getRefreshableView().addFooterView(footer);
		listView.getRefreshableView().addHeaderView(header);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v,
					int position, long id) {
				if (position >= 2 && position - 2 < PoiTimelineActivity.this.adapter.getCount()) {
					// Positions 0 and 1 are not threads, one of them being the map header added
					// above, nor is the footer row after the last one, so the adapter index is
					// position minus two. It is kept so the like result from DetailActivity marks
					// the same row.
					clickPosition = position - 2;
					Intent intent = new Intent(context, DetailActivity.class);
					intent.putExtra("thread",
							PoiTimelineActivity.this.adapter
									.getItem(position - 2));//因为增加了一个百度地图的头布局
					startActivityForResult(intent, 0);
				}
			}
		});

		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				page.initPage();
				getList();
			}
		});
		listView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// When no pages remain nothing happens and no toast is shown.
				if (page.hasMore()) {
					getList();
				}
			}
		});

		adapter = new TimelineAdapter(context);
		adapter.setShowRefer(false);
		listView.setAdapter(adapter);
		loadingDialog.show();
		// The thread list and the place info are fetched in parallel and neither waits for the
		// other, so the header may be filled before or after the first rows.
		getList();
		getPoiInfo();
	}
	
	/**
	 * Converts with CoordType.COMMON and returns the converter's result. initHeader calls it once
	 * each for the map centre, the marker and the info window, so all three use the same converted
	 * point.
	 */
	private LatLng getBaiduLatLng(LatLng sourceLatLng) {
		LatLng desLatLng = null;
		// 将google地图、soso地图、aliyun地图、mapabc地图和amap地图// 所用坐标转换成百度坐标
		CoordinateConverter converter = new CoordinateConverter();
		converter.from(CoordType.COMMON);
		// sourceLatLng待转换坐标
		converter.coord(sourceLatLng);
		desLatLng = converter.convert();
		return desLatLng;

	}
	
    /**
     * Needs a placeInfo with a place and a location, and an already inflated mapView; it is called
     * only from the success branch of getPoiInfo.
     */
    private void initHeader(final PlaceInfo placeInfo){
    	
    	final double lat = placeInfo.getPlace().getLocation().getWgLat();
		final double lon = placeInfo.getPlace().getLocation().getWgLon();

		View vPoiInfo = LayoutInflater.from(context).inflate(
				R.layout.poi_pop_info, null);
		TextView tvTitle = (TextView)vPoiInfo.findViewById(R.id.tv_title);
		TextView tvCntInfo = (TextView)vPoiInfo.findViewById(R.id.tv_cnt_info);
		TextView tvDistance = (TextView)vPoiInfo.findViewById(R.id.tv_distance);
		tvTitle.setText(placeInfo.getTitle());
		tvDistance.setText(placeInfo.getDistance());
		tvCntInfo.setText(placeInfo.getCntInfo());
		
		// Tapping the info window opens MapActivity with the same place details as a tap on the
		// map.
		vPoiInfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, MapActivity.class);
				intent.putExtra("placeInfo", placeInfo);
				startActivity(intent);
			}
		});
		// The map height comes from Utility.getPoiMapHeight, and the zoom controls and zoom
		// gestures are turned off, so the header map cannot be zoomed.
		mapView.getLayoutParams().height = Utility.getPoiMapHeight(context);//设置地图高度
		mapView.setClickable(false);
		mapView.showZoomControls(false);
		BaiduMap mBaiduMap = mapView.getMap();
		mBaiduMap.setOnMapClickListener(mapClickListener);
		mBaiduMap.setOnMapDoubleClickListener(mapDoubleClickListener);
		mBaiduMap.getUiSettings().setZoomGesturesEnabled(false);
		// The location values are converted before use, and the map is centred on the converted
		// point at zoom 16.0.
		LatLng point = new LatLng(lat, lon);

		// 构造地图状态
		MapStatus mMapStatus = new MapStatus.Builder()
				.target(getBaiduLatLng(point)).zoom(16.0f).build();
		// 定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		// 改变地图状态
		mBaiduMap.setMapStatus(mMapStatusUpdate);
		//构建Marker图标
		BitmapDescriptor bitmap = BitmapDescriptorFactory
		    .fromResource(R.drawable.ic_poi_icon);
		//构建MarkerOption，用于在地图上添加Marker
		OverlayOptions option = new MarkerOptions()
		    .position(getBaiduLatLng(point))
		    .icon(bitmap).title("test");  //设置getBaiduLatLng(point)处显示内容为"test"的覆盖物
		//在地图上添加Marker，并显示
		mBaiduMap.addOverlay(option);
		InfoWindow mInfoWindow = new InfoWindow(vPoiInfo, getBaiduLatLng(point), -40);
		mBaiduMap.showInfoWindow(mInfoWindow);
    }

    /**
     * Opens MapActivity on a tap of the map; the placeInfo check skips the launch if the details
     * are not loaded.
     */
    BaiduMap.OnMapClickListener mapClickListener=new BaiduMap.OnMapClickListener() {
		
		@Override
		public boolean onMapPoiClick(MapPoi arg0) {
			// Returning false leaves taps on map POIs unhandled here.
			return false;
		}
		
		@Override
		public void onMapClick(LatLng arg0) {
			System.out.println("----------->mapClickListener");
			if(placeInfo!=null){
			Intent intent = new Intent(context, MapActivity.class);
			intent.putExtra("placeInfo", placeInfo);
			startActivity(intent);
			}
		}
	};
	
	BaiduMap.OnMapDoubleClickListener mapDoubleClickListener = new BaiduMap.OnMapDoubleClickListener() { 
	    @Override 
	    public void onMapDoubleClick(LatLng point) {
	    	
	    }
	};
    
    private void getPoiInfo(){
    	
    	// A failure is ignored and the header keeps an unconfigured map; a false result flag or a
    	// parse error likewise skips initHeader.
    	HttpRequestHelper.getInstance(context).getPOIInfo(uid, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					Message msg = new Message(getJsonObject(arg2));
					if (msg.isResult()) {
						placeInfo = new PlaceInfo(msg.getData());
						//添加地图头部布局
						initHeader(placeInfo);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			
				
			}
		});
    }

	/**
	 * Returns at once while a load is in progress, passing false to loadStart for the first page
	 * (current page 0) and true for later pages.
	 */
	private void getList() {
		if (isLoading) {
			return;
		} else {
			if (page.getCurrentPage() == 0) {
				loadStart(false);
			} else {
				loadStart(true);
			}
		}
		HttpRequestHelper.getInstance(context).getPOINewThreadList(uid, page,
				new AsyncHttpResponseHandler() {
					@Override
					public void onRetry(int retryNo) {
						// Retry numbers are printed only when Preferences.DEBUG is set.
						if (Preferences.DEBUG)
							System.out.println("retryNo:" + retryNo);
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
						// loadEnd runs first, so the loading state ends even if parsing throws;
						// such an exception is only printed.
						loadEnd();
						try {
							Message msg = new Message(getJsonObject(arg2));
							if (msg.isResult()) {
								page.initPage(Thread.getPage(msg.getData()));
							} else {
								// A failure result brings no rows: the last page's are not added again.
								page.initPage(null);
							}
							if (page.isRefresh()) {
								adapter.refresh(page.getList());
							} else {
								adapter.loadMore(page.getList());
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						// The empty check sits outside the try block, so the toast appears
						// whenever no rows are held, including after a parse failure.
						if (adapter.getCount() == 0){
							showToastCenter("暂无数据");
						}

					}

					@Override
					public void onFailure(int arg0, Header[] arg1, byte[] arg2,
							Throwable arg3) {
						// A failure is reported to Sentry and a toast is shown; the page state and
						// the rows are left as they were.
						arg3.printStackTrace();
						Utility.sendErrorToSentry(context, arg3);
						showToast(getString(R.string.network_error));
						loadEnd();
						arg3.printStackTrace();
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Home closes the screen, and the item is still passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the like flag is handled: a true is_like marks the row stored in clickPosition, and
		// nothing is reloaded. The superclass call runs only when data is present.
		if(data!=null){
		boolean isLike = data.getBooleanExtra("is_like", false);
		
		if (isLike)
			adapter.setLike(clickPosition);

		super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this); // 统计时长
		// The header's MapView gets resume and pause calls along with the screen.
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this); // 统计时长
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The header's map is released with the screen.
		mapView.onDestroy();
		super.onDestroy();
	}
}
