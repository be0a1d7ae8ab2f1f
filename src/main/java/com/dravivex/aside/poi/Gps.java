/*
 * An immutable coordinate pair: the constructor takes latitude first, then longitude, and only
 * getters read them back.
 */
package com.dravivex.aside.poi;

import java.io.Serializable;

/**
 * A latitude/longitude pair in degrees. The "Wg" names are historical: the pair may be in WGS-84,
 * GCJ-02 or BD-09, whichever the code that made it used. Serializable as part of Place.
 */
public class Gps implements Serializable {
	private static final long serialVersionUID = -2536287104357208612L;
	/**
	 * In degrees; nothing checks the range.
	 */
	private double wgLat;
	private double wgLon;

	public Gps(double wgLat, double wgLon) {
		this.wgLat = wgLat;
		this.wgLon = wgLon;
	}

	public double getWgLat() {
		return wgLat;
	}

	public double getWgLon() {
		return wgLon;
	}
}
