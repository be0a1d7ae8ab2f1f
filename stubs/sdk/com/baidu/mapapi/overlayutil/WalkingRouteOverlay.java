/*
 * Stand-in for the Baidu map SDK's WalkingRouteOverlay (overlayutil): puts a walking route on a
 * BaiduMap, as markers at its start and end.
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.WalkingRouteLine;

public class WalkingRouteOverlay extends RouteOverlay {

	public WalkingRouteOverlay(BaiduMap map) {
		super(map);
	}

	public void setData(WalkingRouteLine line) {
		setLine(line);
	}
}
