/*
 * Stand-in for the Baidu map SDK's InfoWindow: a view shown at a point of the map, moved up or
 * down by yOffset pixels. BaiduMap.showInfoWindow puts the view on the MapView.
 */
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

	final View view;
	final int yOffset;

	/**
	 * Position is ignored; the view is centred instead.
	 */
	public InfoWindow(View view, LatLng position, int yOffset) {
		this.view = view;
		this.yOffset = yOffset;
	}

	public View getView() {
		return view;
	}
}
