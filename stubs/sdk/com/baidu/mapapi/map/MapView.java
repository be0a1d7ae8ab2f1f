/*
 * Stand-in for the Baidu map SDK's MapView: a plain FrameLayout that draws no map tiles. It holds
 * one BaiduMap, which keeps what the app puts on the map (markers, info window, map status); an
 * info window's view is added to this layout as a child so that it is shown and can be clicked.
 * A tap on the map itself (outside the info window) goes to the map's OnMapClickListener with the
 * map's centre, as a tap on the real map reports the point tapped.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showZoomControls(boolean show) {
	}

	/**
	 * The real view releases its map renderer here; this one has none to release.
	 */
	public void onDestroy() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && map.onMapClickListener != null) {
			MapStatus status = map.getMapStatus();
			map.onMapClickListener.onMapClick(status == null ? null : status.target);
		}
		return true;
	}
}
