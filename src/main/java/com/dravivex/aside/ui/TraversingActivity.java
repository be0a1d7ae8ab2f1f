package com.dravivex.aside.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.City;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.ui.fragments.ThreadTimelineFragment;
import com.dravivex.util.ExitApplication;
import com.dravivex.widget.UnderlinePageIndicator;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * "穿越": the threads of one place of interest (a city), newest on page 0 and hottest on page 1.
 * The extras are "id" (the place's id) and "title"; the place's own title replaces the extra once
 * its info has loaded.
 */
public class TraversingActivity extends FragmentActivity {

	private Activity context;
	private ViewPager pager;
	private RadioButton rb1;
	private RadioButton rb2;
	private int id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traversing);
		context = this;
		ExitApplication.getInstance().addActivity(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		id = getIntent().getIntExtra("id", 0);
		setTitle(getIntent().getStringExtra("title"));

		UnderlinePageIndicator mIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
		pager = (ViewPager) findViewById(R.id.pager);
		// Type 0 is the newest timeline and type 1 the hottest, as getPlaceInterestTimeline
		// expects.
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return ThreadTimelineFragment.getInstance(position, id);
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
		rb1 = (RadioButton) findViewById(R.id.rb1);
		rb2 = (RadioButton) findViewById(R.id.rb2);
		rb1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				pager.setCurrentItem(0);
			}
		});
		rb2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				pager.setCurrentItem(1);
			}
		});

		mIndicator.setViewPager(pager);
		mIndicator.setFades(false);
		mIndicator.setSelectedColor(getResources().getColor(R.color.home_tab_text_color_press));
		// Taps and swipes both end here, so the buttons follow the page either way.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				checkTab(position);
			}
		});
		checkTab(0);
		getPlaceInfo();
	}

	private void checkTab(int position) {
		rb1.setChecked(position == 0);
		rb2.setChecked(position != 0);
		rb1.setTextColor(getResources().getColor(position == 0 ? R.color.home_tab_text_color_press : R.color.home_tab_text_color_default));
		rb2.setTextColor(getResources().getColor(position != 0 ? R.color.home_tab_text_color_press : R.color.home_tab_text_color_default));
	}

	/**
	 * A failed or false reply keeps the title from the extra.
	 */
	private void getPlaceInfo() {
		HttpRequestHelper.getInstance(context).getPlaceInterestInfo(id, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					Message msg = new Message(new JSONObject(new String(responseBody)));
					if (msg.isResult()) {
						City city = new City(msg.getData());
						setTitle(city.getTitle());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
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

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
