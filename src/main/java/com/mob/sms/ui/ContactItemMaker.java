/*
 * Contract for building or reusing a list row view from one contact's key-value map.
 */
package com.mob.sms.ui;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

public interface ContactItemMaker {

	View getView(HashMap<String, Object> info, View convertView, ViewGroup parent);

}
