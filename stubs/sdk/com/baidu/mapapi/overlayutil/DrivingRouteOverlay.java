/*
 * Stand-in for the Baidu map SDK's DrivingRouteOverlay (overlayutil): puts a driving route on a
 * BaiduMap, as markers at its start and end.
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.DrivingRouteLine;

public class DrivingRouteOverlay extends RouteOverlay {

	public DrivingRouteOverlay(BaiduMap map) {
		super(map);
	}

	public void setData(DrivingRouteLine line) {
		setLine(line);
	}
}
