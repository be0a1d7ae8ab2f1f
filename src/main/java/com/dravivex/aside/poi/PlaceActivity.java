/*
 * Hosts place-search tabs: a RadioGroup of titles, a MainViewPager of fragments from
 * PlaceFragmentAdapter, and an underline indicator. The tab list comes from the "searchTabs"
 * object loaded through Utility.loadObj, and that same list names the radio buttons and fills the
 * adapter. Checking a button moves the pager, and a page change checks the matching button, so the
 * two stay in step in either direction.
 */
package com.dravivex.aside.poi;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dravivex.aside.R;
import com.dravivex.aside.adapter.PlaceFragmentAdapter;
import com.dravivex.aside.entity.SearchTab;
import com.dravivex.util.Utility;
import com.dravivex.widget.MainViewPager;
import com.dravivex.widget.UnderlinePageIndicator;

import java.util.ArrayList;

public class PlaceActivity extends FragmentActivity {


	private UnderlinePageIndicator mIndicator;
	public static final int REQUEST_POI_INFO = 107;

	private MainViewPager pager;
	private PlaceFragmentAdapter adapter;
	private RadioGroup rgTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_place_tabs);
		setTitle("地点");

		mIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
		pager = (MainViewPager) findViewById(R.id.pager);
		rgTitle = (RadioGroup) findViewById(R.id.rg_title);
		adapter = new PlaceFragmentAdapter(getSupportFragmentManager());

		pager.setAdapter(adapter);

		@SuppressWarnings("unchecked")
		ArrayList<SearchTab> list = (ArrayList<SearchTab>) Utility
				.loadObj("searchTabs", PlaceActivity.this);
		// When nothing is stored or the list is empty, the buttons keep their layout text and the
		// adapter is not refreshed.
		if (list != null && list.size() > 0) {
			// The list needs at least as many entries as the group has buttons, since button i
			// reads entry i.
			for (int i = 0; i < rgTitle.getChildCount(); i++) {
				RadioButton rb = (RadioButton) rgTitle.getChildAt(i);
				rb.setText(list.get(i).getName().trim());
			}
			adapter.refresh(list);
		}

		rgTitle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked button gets the pressed color and every other child gets black; the
				// checked button's index becomes the pager item.
				for (int i = 0; i < group.getChildCount(); i++) {
					RadioButton rb = (RadioButton) group.getChildAt(i);
					if (rb.getId() == checkedId) {
						rb.setTextColor(getResources().getColor(
								R.color.home_tab_text_color_press));
						pager.setCurrentItem(i);
					} else {
						rb.setTextColor(getResources().getColor(R.color.black));
					}
				}
			}
		});

		// 设置Indicator

		mIndicator.setViewPager(pager);
		mIndicator.setFades(false);
		mIndicator.setSelectedColor(getResources().getColor(
				R.color.home_tab_text_color_press));
		// The page listener is set on the indicator, which was bound to the pager just above.
		// Checking a button here fires onCheckedChanged, which sets the pager to the page it
		// already shows.
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				RadioButton rb = (RadioButton) rgTitle.getChildAt(position);
				rb.setChecked(true);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home finishes the activity; other items go to the default handling.
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
