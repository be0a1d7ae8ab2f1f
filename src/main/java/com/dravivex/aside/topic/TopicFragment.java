/*
 * Shows a single topic as a clickable card on a pager page, reusing the topic_item row layout.
 * newInstance stores the topic in the arguments, onCreate reads it back, and onCreateView fills
 * the card. Tapping the card opens the topic's timeline. The description is the first last-content
 * entry when one exists, else the topic's own description.
 */
package com.dravivex.aside.topic;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.aside.BaseFragment;
import com.dravivex.aside.R;
import com.dravivex.aside.entity.Topic;
import com.dravivex.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TopicFragment extends BaseFragment {

    private Topic topic;

    /**
     * Passing the topic through arguments lets the fragment get it back when the system recreates
     * it, so Topic must be Serializable.
     */
    public static TopicFragment newInstance(Topic topic) {
        TopicFragment topicFragment = new TopicFragment();
        Bundle args = new Bundle();
        args.putSerializable("topic", topic);
        topicFragment.setArguments(args);
        return topicFragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			topic = (Topic) getArguments().getSerializable("topic");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only the fields below are filled; the unread badge and the marker background keep the
		// layout's defaults.
		View view = inflater.inflate(R.layout.topic_item, null);
		TextView tvTime = (TextView) view.findViewById(R.id.tv_time);
		TextView tvDistance = (TextView) view.findViewById(R.id.tv_distance);
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_topic_title);
		TextView tvDesc = (TextView) view.findViewById(R.id.tv_topic_desc);
		TextView topTag = (TextView) view.findViewById(R.id.top_tag);
		TextView tvCnt = (TextView) view.findViewById(R.id.tv_cnt);
		ImageView ivImg = (ImageView) view.findViewById(R.id.iv_topic_img);
		tvTitle.setText(topic.getTitle());
		if (topic.getDate() == null) {
			tvTime.setVisibility(View.GONE);
		} else {
			String dt = Utility.getRelativeDate(context,
					topic.getDate());
			tvTime.setText(dt);
			tvTime.setVisibility(View.VISIBLE);
		}
		tvDistance.setText(topic.getDistance());
		tvCnt.setText(topic.getCnt());
		if (!TextUtils.isEmpty(topic.getMarker())) {
			topTag.setVisibility(View.VISIBLE);
			topTag.setText(topic.getMarker());
		} else {
			topTag.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(topic.getImageUrl())) {
			ImageLoader.getInstance().displayImage(topic.getImageUrl(), ivImg);
			ivImg.setVisibility(View.VISIBLE);
		} else {
			ivImg.setVisibility(View.GONE);
		}
		// Null and empty lists both fall back to getDesc.
		if (topic.getLastContent() != null
				&& topic.getLastContent().size() > 0) {
			tvDesc.setText(topic.getLastContent().get(0));
		} else {
			tvDesc.setText(topic.getDesc());
		}
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the list screen, this starts the timeline without waiting for a result.
				Intent intent = new Intent(context, TopicTimelineActivity.class);
				intent.putExtra("topic", topic);
				startActivity(intent);
			}
		});
		return view;
	}
}
