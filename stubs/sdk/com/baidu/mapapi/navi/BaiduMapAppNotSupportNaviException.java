/*
 * Stand-in for the Baidu map SDK's BaiduMapAppNotSupportNaviException: the map app that should
 * navigate is not installed.
 */
package com.baidu.mapapi.navi;

public class BaiduMapAppNotSupportNaviException extends Exception {

	private static final long serialVersionUID = 1L;

	public BaiduMapAppNotSupportNaviException(String message) {
		super(message);
	}
}
