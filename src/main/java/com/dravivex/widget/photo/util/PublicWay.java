/*
 * Holds process-wide static state: a number and a shared list of activities.
 */
package com.dravivex.widget.photo.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PublicWay {

	public static int num = 9;

	public static List<Activity> activityList = new ArrayList<Activity>();

}
