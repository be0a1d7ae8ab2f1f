/*
 * Stand-in for the Baidu location SDK's LocationClientOption: how a LocationClient should locate.
 * The stand-in client uses the scan span; the rest is ignored.
 */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Battery_Saving
	}

	int scanSpan;

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	/**
	 * Milliseconds between fixes; below 1000 the client reports one fix only.
	 */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}
}
