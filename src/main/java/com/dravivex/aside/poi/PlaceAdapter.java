/*
 * Backs a list of nearby places. The adapter owns its list: refresh(List) replaces the rows with
 * copies of the given places, loadMore(List) appends to them, and each then redraws. getView binds
 * one Place to a recycled row through a Holder.
 */
package com.dravivex.aside.poi;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravivex.aside.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of nearby places: the name and, when known, the address.
 */
public class PlaceAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Place> list;

	public PlaceAdapter(Context context) {
		this.context = context;
		list = new ArrayList<Place>();
	}

	public void refresh(List<Place> beans) {
		// The caller's list is copied in, so later changes to it do not reach the adapter until
		// the next refresh or loadMore.
		list.clear();
		list.addAll(beans);
		this.notifyDataSetChanged();
	}

	public void loadMore(List<Place> beans) {
		list.addAll(beans);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * Returns null for a position past the places, such as the list's footer row.
	 */
	@Override
	public Place getItem(int position) {
		if (position < 0 || position >= list.size()) {
			return null;
		}
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so click handlers must go by position and getItem.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_place_item, null);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Unlike getItem, this indexes directly; it is only reached for positions below
		// getCount().
		Place bean = list.get(position);
		holder.tvName.setText(bean.getName());
		if (TextUtils.isEmpty(bean.getAddress())) {
			holder.tvAddress.setVisibility(View.GONE);
		} else {
			// A recycled row may have hidden its address for an earlier place, so visibility is
			// set in both branches.
			holder.tvAddress.setVisibility(View.VISIBLE);
			holder.tvAddress.setText(bean.getAddress());
		}
		return convertView;
	}

	class Holder {
		public TextView tvName;
		public TextView tvAddress;
	}

}
