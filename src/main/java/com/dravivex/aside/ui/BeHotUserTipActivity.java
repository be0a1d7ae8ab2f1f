package com.dravivex.aside.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.dravivex.aside.R;
import com.dravivex.util.ExitApplication;

/**
 * This static page tells how to become a hot user; it has only a layout and Up navigation.
 */
public class BeHotUserTipActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ExitApplication.getInstance().addActivity(this);
		setTitle("如何成为身边红人");
		setContentView(R.layout.image_view);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
