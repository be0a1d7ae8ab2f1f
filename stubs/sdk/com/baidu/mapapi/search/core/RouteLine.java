/*
 * Stand-in for the Baidu map SDK's RouteLine: one route from a start to an end point, with its
 * length in metres.
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class RouteLine {

	private final LatLng starting;
	private final LatLng terminal;
	private final int distance;

	protected RouteLine(LatLng starting, LatLng terminal, int distance) {
		this.starting = starting;
		this.terminal = terminal;
		this.distance = distance;
	}

	public LatLng getStarting() {
		return starting;
	}

	public LatLng getTerminal() {
		return terminal;
	}

	/**
	 * Length of the route in metres.
	 */
	public int getDistance() {
		return distance;
	}
}
