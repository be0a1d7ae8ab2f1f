/*
 * Binds a flat list of Topic entities to topic_item rows. Each row shows the title, time,
 * distance, count, unread badge, marker tag, image and one of the topic's last-content lines.
 * refresh replaces the rows, loadMore appends, and changeReadCnt clears one badge; each ends in
 * notifyDataSetChanged so the list rebinds. changeText selects which last-content entry every row
 * shows, so a caller that calls it on a timer rotates the descriptions.
 */
package com.dravivex.aside.topic;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.aside.R;
import com.dravivex.aside.entity.Topic;
import com.dravivex.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TopicAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Topic> topics;

    /**
     * Shared field reassigned on every getView call; it holds only the row being bound.
     */
    ViewHolder holder = null;
    private Context context;

    /**
     * Index into each topic's last-content list, reduced modulo 3 by changeText.
     */
    private int textIndex = 0;

    public TopicAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.topics = new ArrayList<Topic>();
    }

    public int getCount() {
        return topics.size();
    }

    public Topic getItem(int position) {
        return topics.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are looked up once per inflated row and cached in its tag; recycled rows reuse
        // them.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.topic_item, parent, false);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_topic_title);
            holder.tvDesc = (TextView) convertView.findViewById(R.id.tv_topic_desc);
            holder.topTag = (TextView) convertView.findViewById(R.id.top_tag);
            holder.tvCnt = (TextView) convertView.findViewById(R.id.tv_cnt);
            holder.tvCntUnRead = (TextView) convertView.findViewById(R.id.tv_new_msg_cnt);
            holder.ivImg = (ImageView) convertView.findViewById(R.id.iv_topic_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Topic t = topics.get(position);
        // Each field is set or hidden on every bind, because recycled rows keep the previous
        // topic's state.
        if (TextUtils.isEmpty(t.getCntUnRead())) {
            holder.tvCntUnRead.setVisibility(View.GONE);
        } else {
            holder.tvCntUnRead.setVisibility(View.VISIBLE);
            holder.tvCntUnRead.setText(t.getCntUnRead());
        }
        holder.tvTitle.setText(t.getTitle());
        // A missing date hides the time view; otherwise the view shows Utility's relative date
        // text.
        if (t.getDate() == null) {
            holder.tvTime.setVisibility(View.GONE);
        } else {
            String dt = Utility.getRelativeDate(context, t.getDate());
            holder.tvTime.setText(dt);
            holder.tvTime.setVisibility(View.VISIBLE);
        }
        holder.tvDistance.setText(t.getDistance());
        holder.tvCnt.setText(t.getCnt());
        // If a topic has no more than textIndex entries, the row shows its last one, and a topic
        // without any shows none, not a recycled row's text.
        List<String> lastContent = t.getLastContent();
        holder.tvDesc.setText(lastContent.isEmpty() ? ""
                : lastContent.get(Math.min(textIndex, lastContent.size() - 1)));
        if (!TextUtils.isEmpty(t.getMarker())) {
            holder.topTag.setVisibility(View.VISIBLE);
            holder.topTag.setText(t.getMarker());
        } else {
            holder.topTag.setVisibility(View.GONE);
        }
        // Marker type 0 picks the default tag background and any other value the blue one; it is
        // set even when the tag is hidden.
        if (t.getMarkerType() == 0) {
            holder.topTag.setBackgroundResource(R.drawable.ic_topic_tag);
        } else {
            holder.topTag.setBackgroundResource(R.drawable.ic_topic_tag_blue);
        }
        if (!TextUtils.isEmpty(t.getImageUrl())) {
            ImageLoader.getInstance().displayImage(t.getImageUrl(), holder.ivImg);
            holder.ivImg.setVisibility(View.VISIBLE);
        } else {
            holder.ivImg.setVisibility(View.GONE);
        }
        return convertView;
    }

    public void changeReadCnt(int index) {
        // The index is a position in the adapter list; an empty count hides the badge on the next
        // bind.
        topics.get(index).setCntUnRead("");
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void refresh(List<Topic> list) {
        // Replaces every row; the activity uses this for a first page or a pull refresh.
        topics.clear();
        topics.addAll(list);
        notifyDataSetChanged();
    }

    public void loadMore(List<Topic> list) {
        topics.addAll(list);
        refresh();
    }

    public void changeText(int index) {
        // A tick counter of 4 gives 1; with the Math.min clamp in getView, topics with fewer
        // entries keep showing their last one.
        this.textIndex = index % 3;
        notifyDataSetChanged();
    }

    class ViewHolder {
        private TextView tvTitle, topTag, tvDesc, tvDistance, tvCntUnRead, tvTime, tvCnt;
        private ImageView ivImg;
    }
}
