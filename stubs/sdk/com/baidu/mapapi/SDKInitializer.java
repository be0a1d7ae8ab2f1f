/*
 * Stand-in for the Baidu map SDK's SDKInitializer: the real one loads the native map engine and
 * checks the app key. The stand-in map (MapView) needs no engine, so there is nothing to set up.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
