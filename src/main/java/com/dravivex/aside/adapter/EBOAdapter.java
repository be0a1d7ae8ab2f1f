/*
 * A list adapter that can be told to redraw its rows.
 */
package com.dravivex.aside.adapter;

import android.widget.ListAdapter;

public interface EBOAdapter extends ListAdapter {
	public void refresh();
}
