/*
 * Binds a caller-owned list of ShowShare items to grid cells. Recycled views are reused through a
 * Holder stored in the view's tag.
 */
package com.dravivex.aside.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.aside.R;
import com.dravivex.aside.entity.ShowShare;

import java.util.ArrayList;

/**
 * Share targets of the share popup grid, one cell per item in list order, so a click position is
 * also the index into the caller's list.
 */
public class ShareAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference, not copied, so getCount and getView always read the caller's current
	 * list.
	 */
	private ArrayList<ShowShare> list;

	public ShareAdapter(Context context, ArrayList<ShowShare> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ShowShare getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id equals the position, which is also the index getItem uses.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Only a new view looks up its children. A recycled one carries its Holder in the tag, and
		// both children are set again below.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.share_item, null);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_share_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ShowShare bean = list.get(position);
		holder.ivIcon.setImageResource(bean.getIcon());
		holder.tvName.setText(bean.getTitle());
		return convertView;
	}

	class Holder {
		public ImageView ivIcon;
		public TextView tvName;
	}

}
