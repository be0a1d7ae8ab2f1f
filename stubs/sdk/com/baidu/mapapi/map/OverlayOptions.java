/*
 * Stand-in for the Baidu map SDK's OverlayOptions: the description of an overlay, turned into the
 * Overlay itself when it is added to a BaiduMap.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	abstract Overlay create();
}
