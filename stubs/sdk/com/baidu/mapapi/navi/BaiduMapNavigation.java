/*
 * Stand-in for the Baidu map SDK's BaiduMapNavigation: hands a navigation over to the installed
 * Baidu map app by starting it with a direction URI (the map app's public URI scheme) carrying the
 * start and end points (BD-09) and names. Throws when that app is not installed.
 */
package com.baidu.mapapi.navi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class BaiduMapNavigation {

	private static final String MAP_PACKAGE = "com.baidu.BaiduMap";

	public static void openBaiduMapNavi(NaviPara para, Context context)
			throws BaiduMapAppNotSupportNaviException {
		try {
			context.getPackageManager().getPackageInfo(MAP_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new BaiduMapAppNotSupportNaviException(MAP_PACKAGE + " is not installed");
		}
		String uri = "baidumap://map/direction?origin=latlng:" + para.startPoint.latitude + ","
				+ para.startPoint.longitude + "|name:" + Uri.encode(para.startName)
				+ "&destination=latlng:" + para.endPoint.latitude + "," + para.endPoint.longitude
				+ "|name:" + Uri.encode(para.endName) + "&coord_type=bd09ll&mode=driving";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.setPackage(MAP_PACKAGE);
		context.startActivity(intent);
	}
}
