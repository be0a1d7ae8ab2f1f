/*
 * Backs a sectioned topic list. Topics from several calls sit in one flat list, and two
 * position-keyed maps mark where a section header appears and which row ends with a "more" button.
 * refresh starts over with one section at row 0, and loadMore appends a new section whose header
 * sits on the first appended row. getView reads both maps when it binds each row. changeText picks
 * which last-content entry every row shows, so a caller that ticks it rotates the descriptions,
 * and each data change ends in notifyDataSetChanged so the list rebinds.
 */
package com.dravivex.aside.topic;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.aside.R;
import com.dravivex.aside.entity.Topic;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexTopicAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Topic> topics;

    /**
     * Reassigned on every getView call, so it only holds the holder of the row being bound at that
     * moment.
     */
    ViewHolder holder = null;
    private Context context;

    /**
     * Maps a row position to a section title; a row whose position is a key shows that header
     * above it.
     */
    private Map<Integer, String> tag;
    /**
     * Maps a row position to the type value sent when that row's more button is tapped; keys are
     * set on the last row of a section.
     */
    private Map<Integer, Integer> moreBtn;

    /**
     * Selects which last-content entry the rows show; changeText keeps it at index modulo 3.
     */
    private int textIndex = 0;

    public IndexTopicAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.topics = new ArrayList<Topic>();
        this.tag = new HashMap<Integer, String>();
        this.moreBtn = new HashMap<Integer, Integer>();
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

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Views are looked up once per inflated row and cached in its tag, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.index_topic_item, parent, false);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_topic_title);
            holder.topTag = (TextView) convertView.findViewById(R.id.top_tag);
            holder.tvDesc = (TextView) convertView.findViewById(R.id.tv_topic_desc);
            holder.tvCnt = (TextView) convertView.findViewById(R.id.tv_new_msg_cnt);
            holder.ivImg = (ImageView) convertView.findViewById(R.id.iv_topic_img);
            holder.listTitle = (TextView) convertView.findViewById(R.id.tv_tag_title);

            holder.llListTitle = convertView.findViewById(R.id.ll_list_title);
            holder.btnMore = convertView.findViewById(R.id.btn_more);
            holder.splitLine = convertView.findViewById(R.id.split_line);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Topic t = topics.get(position);
        if (TextUtils.isEmpty(t.getCntUnRead())) {
            holder.tvCnt.setVisibility(View.GONE);
        } else {
            holder.tvCnt.setVisibility(View.VISIBLE);
            holder.tvCnt.setText(t.getCntUnRead());
        }

        // Headers are shown or hidden on every bind, because a recycled row may still carry a
        // header from another position.
        if (tag.containsKey(position)) {
            String listTitle = tag.get(position);

            holder.listTitle.setText(listTitle);
            holder.llListTitle.setVisibility(View.VISIBLE);

        } else {
            holder.llListTitle.setVisibility(View.GONE);
        }

        if (moreBtn.containsKey(position) ) {
            holder.btnMore.setVisibility(View.VISIBLE);
            holder.splitLine.setVisibility(View.GONE);
            // The listener reads moreBtn and tag when tapped, not when bound, so it sends the
            // maps' contents at that moment; the title list holds every section title.
            holder.btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, AllTopicListActivity.class);
                    intent.putExtra("type", moreBtn.get(position));
                    intent.putStringArrayListExtra("title", new ArrayList<String>(tag.values()));
                    context.startActivity(intent);
                }
            });
        } else {
            holder.btnMore.setVisibility(View.GONE);
            holder.splitLine.setVisibility(View.VISIBLE);
        }

        holder.tvTitle.setText(t.getTitle());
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
        // The background is set even when the tag is hidden; marker type 0 picks the default style
        // and any other value the blue one.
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

        if (textIndex < t.getLastContent().size()) {
            holder.tvDesc.setText(t.getLastContent().get(textIndex));
        }

        return convertView;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Drops every section, then makes the given list the only one, with its header at row 0. With
     * hasMore, the last row gets the more button with type 1; for example, 5 topics put the button
     * on row 4.
     */
    public void refresh(List<Topic> list, String tag, boolean hasMore) {
        topics.clear();
        this.tag.clear();
        moreBtn.clear();
        topics.addAll(list);

        this.tag.put(0, tag);
        if (hasMore) {
            moreBtn.put(topics.size() - 1, 1);
        }

        notifyDataSetChanged();
    }

    public void loadMore(List<Topic> list, String tag, int index, boolean hasMore) {
        // The header key is the size before adding, which is the first new row. With 5 rows shown
        // and 3 added, the header goes on row 5 and, with hasMore, the button with type index goes
        // on row 7.
        this.tag.put(topics.size(), tag);

        topics.addAll(list);

        if (hasMore) {
            moreBtn.put(topics.size() - 1, index);
        }
        refresh();
    }

    public void changeText(int index) {
        // A counter of 7 gives 1, so ticks 0, 1, 2, 3 cycle through entries 0, 1, 2, 0.
        this.textIndex = index % 3;
        notifyDataSetChanged();
    }

    public void changeReadCnt(int index) {
        // An empty count hides the badge on the next bind.
        topics.get(index).setCntUnRead("");
        notifyDataSetChanged();
    }

    class ViewHolder {
        private TextView tvTitle, topTag, tvDesc, tvCnt;
        private ImageView ivImg;
        private View btnMore;
        private TextView listTitle;
        private View llListTitle;
        private View splitLine;
    }
}
