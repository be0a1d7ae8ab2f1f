/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor: a marker image. The stand-in map draws no
 * markers, so it keeps nothing of the resource it was made from.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
}
