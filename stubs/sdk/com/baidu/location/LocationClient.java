/*
 * Stand-in for the Baidu location SDK's LocationClient (device location). It finds no real
 * position: each fix it reports is the position held by the settings FIXED_LAT and FIXED_LON
 * (degrees, read at each fix, taken as being in the coordinate type the option asks for). While
 * either setting is NaN (the default) a fix reports latitude and longitude 0. The start command
 * and tests set both, e.g.
 *     LocationClient.FIXED_LAT = 39.9087; LocationClient.FIXED_LON = 116.3975;
 * After start() the first fix comes at once, then one every scan span of the option (none more
 * when the span is below 1000 ms), each posted to the main looper and handed to every registered
 * listener there, until stop().
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	/** Latitude every fix reports; NaN means no position. */
	public static double FIXED_LAT = Double.NaN;
	/** Longitude every fix reports; NaN means no position. */
	public static double FIXED_LON = Double.NaN;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			BDLocation location = new BDLocation();
			if (!Double.isNaN(FIXED_LAT) && !Double.isNaN(FIXED_LON)) {
				location.setLatitude(FIXED_LAT);
				location.setLongitude(FIXED_LON);
			}
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
			if (option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	/**
	 * The context is ignored here; the SDK's client binds its location service with it.
	 */
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		handler.post(report);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(report);
	}
}
