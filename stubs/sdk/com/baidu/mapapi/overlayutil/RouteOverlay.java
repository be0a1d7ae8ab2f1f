/*
 * Stand-in for the shared part of the Baidu map SDK's route overlays (overlayutil): puts a route
 * on a BaiduMap, as one marker at its start and one at its end.
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.search.core.RouteLine;

abstract class RouteOverlay implements BaiduMap.OnMarkerClickListener {

	private final BaiduMap map;
	private RouteLine line;

	RouteOverlay(BaiduMap map) {
		this.map = map;
	}

	void setLine(RouteLine line) {
		this.line = line;
	}

	/**
	 * Repeated calls add more markers; the SDK removes earlier ones first.
	 */
	public void addToMap() {
		if (line == null) {
			return;
		}
		map.addOverlay(new MarkerOptions().position(line.getStarting()));
		map.addOverlay(new MarkerOptions().position(line.getTerminal()));
	}
}
