/*
 * Feeds a pager with two MyMsgFragment pages and routes message lists to them. refresh stores the
 * list for its position and tries to deliver it at once. If the page or its view does not exist
 * yet, finishUpdate retries after every pager update. A separate flag per page records that a
 * delivery is outstanding, because the stored list itself may be null.
 */
package com.dravivex.aside.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.dravivex.aside.entity.Dynamic;
import com.dravivex.aside.ui.fragments.MyMsgFragment;

import java.util.ArrayList;

/**
 * Two pages of MyMsgFragment: position 0 is type 0 (comments and likes), position 1 is type 1
 * (related threads). A list that arrives before its page has a view is kept and handed over once
 * the view exists.
 */
public class MyMsgFragmentAdapter extends FragmentPagerAdapter {

	/**
	 * Created lazily by getItem and cached, so refresh and deliver reach the same instance the
	 * pager shows. Only indices 0 and 1 exist.
	 */
	private MyMsgFragment[] fragments = new MyMsgFragment[2];

	/**
	 * A slot may hold null as a real value, so hasPending, not a null check, tells whether a
	 * delivery is waiting.
	 */
	private ArrayList<?>[] pending = new ArrayList<?>[2];
	private boolean[] hasPending = new boolean[2];

	public MyMsgFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		if (fragments[index] == null) {
			fragments[index] = new MyMsgFragment();
			// The type has to be set before the fragment creates its view.
			fragments[index].setType(index);
		}
		return fragments[index];
	}

	@Override
	public int getCount() {
		return 2;
	}

	/**
	 * The list may be null; MyMsgFragment then shows its empty state.
	 */
	public void refresh(ArrayList<Dynamic> list, int position) {
		// A second refresh before delivery overwrites the first list, so only the latest is handed
		// over. A position outside 0..1 throws ArrayIndexOutOfBoundsException.
		pending[position] = list;
		hasPending[position] = true;
		deliver(position);
	}

	/**
	 * The pager creates the page views while it finishes an update, so any kept list is handed
	 * over here.
	 */
	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
		for (int i = 0; i < fragments.length; i++) {
			deliver(i);
		}
	}

	@SuppressWarnings("unchecked")
	private void deliver(int position) {
		MyMsgFragment fragment = fragments[position];
		// Delivery needs the fragment and its view. The flag is cleared first, so each stored list
		// is handed over once.
		if (hasPending[position] && fragment != null && fragment.getView() != null) {
			hasPending[position] = false;
			fragment.refresh((ArrayList<Dynamic>) pending[position]);
			pending[position] = null;
		}
	}
}
