/*
 * Stand-in for the Baidu map SDK's MapStatusUpdate: a change of map status, here the new status.
 */
package com.baidu.mapapi.map;

public class MapStatusUpdate {

	final MapStatus status;

	MapStatusUpdate(MapStatus status) {
		this.status = status;
	}
}
