/*
 * Stand-in for the Baidu map SDK's UiSettings: which gestures the map allows. The stand-in map
 * takes no gestures, so nothing is kept.
 */
package com.baidu.mapapi.map;

public class UiSettings {

	public void setZoomGesturesEnabled(boolean enabled) {
	}
}
