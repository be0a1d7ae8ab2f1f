/*
 * Feeds TopicFragment pages to a ViewPager. With two or more topics it reports a huge page count
 * so swiping seems endless, while getItem wraps each position onto the list.
 */
package com.dravivex.aside.topic;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dravivex.aside.entity.Topic;

import java.util.ArrayList;
import java.util.List;

public class TopicFragmentAdapter extends FragmentPagerAdapter {

	private ArrayList<Topic> topics = new ArrayList<Topic>();

	public TopicFragmentAdapter(FragmentManager fm) {
		super(fm);
	}


	@Override
	public Fragment getItem(int index) {
		// With 3 topics, page 7 shows topic 1; getCount is 0 for no topics, so this modulo only
		// runs on a non-empty list.
		int i = index % topics.size();
		return TopicFragment.newInstance(topics.get(i));
	}

	public void setTopics(List<Topic> mTopics) {
		topics.clear();
		topics.addAll(mTopics);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// One topic or none gives a plain pager with no wrapping.
		return topics.size() <= 1 ? topics.size() : Integer.MAX_VALUE;
	}

}
