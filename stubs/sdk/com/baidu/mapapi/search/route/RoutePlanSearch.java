/*
 * Stand-in for the Baidu map SDK's RoutePlanSearch, an online route service. It finds one route:
 * straight from the start node to the end node, its length the great-circle (haversine) distance
 * between them in metres. As the real search answers asynchronously, the result is posted to the
 * main looper and handed to the registered listener there, until destroy().
 */
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class RoutePlanSearch {

	private static final double EARTH_RADIUS = 6371000.0;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener listener;

	private RoutePlanSearch() {
	}

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Releases the search: a result still on its way is no longer handed to the listener.
	 */
	public void destroy() {
		listener = null;
	}

	/**
	 * The SDK's RoutePlanSearch also offers transitSearch and other searches. Only walking and
	 * driving exist here, so no transit result is ever delivered.
	 */
	public boolean walkingSearch(WalkingRoutePlanOption option) {
		List<WalkingRouteLine> lines = new ArrayList<WalkingRouteLine>();
		lines.add(new WalkingRouteLine(option.from.location, option.to.location,
				distance(option.from.location, option.to.location)));
		final WalkingRouteResult result = new WalkingRouteResult(SearchResult.ERRORNO.NO_ERROR, lines);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetWalkingRouteResult(result);
				}
			}
		});
		return true;
	}

	public boolean drivingSearch(DrivingRoutePlanOption option) {
		List<DrivingRouteLine> lines = new ArrayList<DrivingRouteLine>();
		lines.add(new DrivingRouteLine(option.from.location, option.to.location,
				distance(option.from.location, option.to.location)));
		final DrivingRouteResult result = new DrivingRouteResult(SearchResult.ERRORNO.NO_ERROR, lines);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetDrivingRouteResult(result);
				}
			}
		});
		return true;
	}

	/**
	 * Great-circle distance between two points, in whole metres.
	 */
	private static int distance(LatLng a, LatLng b) {
		double lat1 = Math.toRadians(a.latitude);
		double lat2 = Math.toRadians(b.latitude);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return (int) Math.round(2 * EARTH_RADIUS * Math.asin(Math.sqrt(h)));
	}
}
