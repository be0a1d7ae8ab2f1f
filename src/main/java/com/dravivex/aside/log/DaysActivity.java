/*
 * Shows a plain list of logged days, read once from LogDao when the screen is created, and passes
 * the tapped day as the "day" extra to LogsActivity; the up arrow closes the screen.
 */
package com.dravivex.aside.log;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dravivex.aside.BaseActivity;

import java.util.ArrayList;

/**
 * Lists the days that have logged requests. A day opens its requests in LogsActivity.
 */
public class DaysActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		setContentView(listView);
		setTitle("请求日期");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The days are read only on creation, so days logged while this screen stays open appear
		// only after it is reopened.
		final ArrayList<String> days = LogDao.getInstance(context).getDayData();
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, days));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, LogsActivity.class);
				// The adapter shows this same list, so position indexes it directly.
				intent.putExtra("day", days.get(position));
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
