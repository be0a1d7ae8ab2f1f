/*
 * Supplies a pager with one PlaceFragment per SearchTab, kept in a private copy that refresh
 * rebuilds.
 */
package com.dravivex.aside.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dravivex.aside.entity.SearchTab;
import com.dravivex.aside.poi.PlaceFragment;

import java.util.ArrayList;

/**
 * One PlaceFragment page per search tab, in the order of the saved tab list.
 */
public class PlaceFragmentAdapter extends FragmentPagerAdapter {

	private ArrayList<SearchTab> tabs = new ArrayList<SearchTab>();

	public PlaceFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		// Builds a new fragment here. FragmentPagerAdapter asks for one only when it has no
		// fragment for that position yet.
		return PlaceFragment.getInstence(tabs.get(index));
	}

	public void refresh(ArrayList<SearchTab> list) {
		// Copies the list, so later changes to the caller's list do not reach the pager without
		// another refresh. A null list makes addAll throw.
		tabs.clear();
		tabs.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

}
