/*
 * Receives location fixes from the Baidu location SDK and keeps the latest latitude and longitude.
 * It then hands itself to the LocationResult callback, which reads them through the getters. A
 * null fix is ignored and leaves the previous values; before the first fix both read as 0.
 */
package com.dravivex.util;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

/**
 * 定位回调：每次定位记下经纬度，再通知LocationResult
 */
public class AsideLocationListener implements BDLocationListener {

	public interface LocationResult {
		void result(AsideLocationListener locationListener);
	}

	private LocationResult locationResult;
	private double lat;
	private double lon;

	public AsideLocationListener(LocationResult locationResult) {
		this.locationResult = locationResult;
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location == null) {
			return;
		}
		lat = location.getLatitude();
		lon = location.getLongitude();
		if (locationResult != null) {
			locationResult.result(this);
		}
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}
}
