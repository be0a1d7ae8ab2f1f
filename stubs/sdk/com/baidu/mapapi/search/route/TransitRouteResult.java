/*
 * Stand-in for the Baidu map SDK's TransitRouteResult: the result of a public transport search.
 * The app never asks for one, so RoutePlanSearch never makes one.
 */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class TransitRouteResult extends SearchResult {
}
