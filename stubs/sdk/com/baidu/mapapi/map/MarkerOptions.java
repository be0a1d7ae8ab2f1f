/*
 * Stand-in for the Baidu map SDK's MarkerOptions: the position of a marker to add (its icon and
 * title are not kept).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {

	private LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions title(String title) {
		return this;
	}

	@Override
	Overlay create() {
		return new Marker(position);
	}
}
