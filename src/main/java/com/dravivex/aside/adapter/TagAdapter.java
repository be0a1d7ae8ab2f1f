/*
 * Holds its own copy of a tag list and binds each Tag's title to a chip view. Recycled views are
 * reused through a Holder stored in the tag.
 */
package com.dravivex.aside.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravivex.aside.R;
import com.dravivex.aside.entity.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's tags as a strip of chips. A user without a tag list gives an empty strip.
 */
public class TagAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Tag> list;

	public TagAdapter(Context context) {
		this.context = context;
		list = new ArrayList<Tag>();
	}

	/**
	 * Accepts null, which UserInfo.getTags returns when the reply has no tag list.
	 */
	public void refresh(List<Tag> beans) {
		list.clear();
		// The list is cleared first, so a null argument empties the strip instead of keeping the
		// old tags.
		if (beans != null) {
			list.addAll(beans);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Tag getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every id is 0, so the rows have no distinct ids.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A recycled chip carries its Holder in the tag, so only the text is set again.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.tag_item, null);
			holder.tvTag = (TextView) convertView.findViewById(R.id.tv_tag);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Tag bean = list.get(position);
		holder.tvTag.setText(bean.getTitle());
		return convertView;
	}

	class Holder {
		public TextView tvTag;
	}

}
