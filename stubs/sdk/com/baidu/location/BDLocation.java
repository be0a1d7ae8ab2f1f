/*
 * Stand-in for the Baidu location SDK's BDLocation: one location fix, as LocationClient reports it.
 */
package com.baidu.location;

public class BDLocation {

	/** A fix found over the network (the kind a battery-saving request gets). */
	public static final int TypeNetWorkLocation = 161;
	/** No fix could be found. */
	public static final int TypeCriteriaException = 62;

	private double latitude;
	private double longitude;
	private int locType;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getLocType() {
		return locType;
	}

	public void setLocType(int locType) {
		this.locType = locType;
	}
}
