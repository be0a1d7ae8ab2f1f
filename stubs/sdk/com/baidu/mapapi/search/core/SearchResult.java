/*
 * Stand-in for the Baidu map SDK's SearchResult: the outcome code of an online search.
 */
package com.baidu.mapapi.search.core;

public class SearchResult {

	/**
	 * The SDK's enum has more codes.
	 */
	public enum ERRORNO {
		NO_ERROR,
		/** Start, end or a waypoint is ambiguous (the SDK spells the name this way). */
		AMBIGUOUS_ROURE_ADDR
	}

	public ERRORNO error;
}
