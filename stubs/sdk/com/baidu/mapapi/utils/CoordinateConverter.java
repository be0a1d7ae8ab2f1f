/*
 * Stand-in for the Baidu map SDK's CoordinateConverter: converts a point from the coordinate type
 * given to from() into the map's own type (BD-09). The one source type the app uses is COMMON,
 * the GCJ-02 coordinates of other Chinese maps; the conversion is the published GCJ-02 -> BD-09
 * formula.
 */
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {

	/**
	 * Only COMMON exists here. The SDK's enum also has GPS, which this stub cannot convert.
	 */
	public enum CoordType {
		/** GCJ-02 coordinates. */
		COMMON
	}

	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	private CoordType from;
	private LatLng coord;

	public CoordinateConverter from(CoordType from) {
		this.from = from;
		return this;
	}

	public CoordinateConverter coord(LatLng coord) {
		this.coord = coord;
		return this;
	}

	/**
	 * Returns the point given to coord() in BD-09, or null when no point or type was given.
	 */
	public LatLng convert() {
		if (coord == null || from != CoordType.COMMON) {
			return null;
		}
		double x = coord.longitude;
		double y = coord.latitude;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
	}
}
