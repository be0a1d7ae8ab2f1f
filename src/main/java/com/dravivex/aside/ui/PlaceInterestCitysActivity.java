/*
 * Shows a list of places fetched once when the screen is created, and opens TraversingActivity for
 * the one tapped. initCitys requests the list, builds a City from the response data and hands it
 * to CityAdapter. The item listener then reads the tapped entry's id and title back from that
 * adapter.
 */
package com.dravivex.aside.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.dravivex.aside.R;
import com.dravivex.aside.adapter.CityAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.City;
import com.dravivex.aside.entity.Message;
import com.dravivex.util.ExitApplication;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceInterestCitysActivity extends Activity {
	private ListView mListView;
	private CityAdapter mAdapter;
	private Context context;
	private City mCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_place);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("穿越地点");
		
		this.context = this;
		ExitApplication.getInstance().addActivity(this);
		mListView = (ListView) findViewById(R.id.listview);
		mAdapter = new CityAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The list has no header or footer views, so the position indexes the adapter
				// directly and getAdapter returns the CityAdapter itself.
				CityAdapter adapter = (CityAdapter) parent.getAdapter();
				City city = adapter.getItem(position);
				Intent intent = new Intent(context, TraversingActivity.class);
				intent.putExtra("id", city.getId());
				intent.putExtra("title", city.getTitle());
				startActivity(intent);
			}
		});

		initCitys();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			// Home closes the screen and consumes the event instead of passing it to the
			// superclass.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void initCitys() {

		HttpRequestHelper.getInstance(this).getPlaceInterestList(

		new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				try {
					Message msg = new Message(new JSONObject(
							new String(arg2)));
					// A response whose result flag is false leaves the list as it was, with no
					// message; a JSON parse error is only printed.
					if (msg.isResult()) {
						mCity = City.CityWrapper(msg.getData());
						mAdapter.refresh(mCity);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,
					Throwable arg3) {
				// A network failure only prints the error and shows a short toast; there is no
				// retry.
				arg3.printStackTrace();
				Toast.makeText(context, getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onResume() {

		MobclickAgent.onResume(this); // 统计时长
		super.onResume();
	}

	@Override
	protected void onPause() {

		MobclickAgent.onPause(this); // 统计时长
		super.onPause();
	}

}
