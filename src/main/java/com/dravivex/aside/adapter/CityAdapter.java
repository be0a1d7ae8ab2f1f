/*
 * Flattens a City into one list: the nearest entries first, then all entries. nearestSize marks
 * where the second group begins, and getView draws a section header at position 0 and at
 * nearestSize. For example, 3 nearest and 10 others give rows 0–2 and 3–12, with headers at rows 0
 * and 3.
 */
package com.dravivex.aside.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravivex.aside.R;
import com.dravivex.aside.entity.City;

import java.util.ArrayList;

public class CityAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<City> list;
	private int nearestSize =0;
	private City mCity;
	public CityAdapter(Context context) {
		this.context = context;
		list = new ArrayList<City>();
	}

	/**
	 * Must run before rows past 0 are drawn with headers, because getView reads header titles from
	 * mCity.
	 */
	public void refresh(City city) {
		list.clear();
		// nearestSize is set only here: 0 unless the nearest list has entries.
		nearestSize = 0;
		if(city.getNearestList()!=null&&city.getNearestList().size()>0){
			list.addAll(city.getNearestList());
			nearestSize = city.getNearestList().size();
		}
		// The all list is added without a null check, unlike the nearest list.
		list.addAll(city.getAllList());
		mCity = city;
		this.notifyDataSetChanged();
	}

	/**
	 * Appended entries go after the all group; nearestSize is unchanged.
	 */
	public void loadMore(ArrayList<City> beans) {
		list.addAll(beans);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public City getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_standard_item, null);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvTag = (TextView) convertView.findViewById(R.id.tv_tag);
			holder.vLine = convertView.findViewById(R.id.v_line);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		City bean = list.get(position);
		holder.tvTitle.setText(bean.getTitle());

		// With nearestSize 0 both conditions meet at row 0. The inner check then hides the tag, so
		// only the line shows there.
		if(position==0||position==nearestSize){
			holder.vLine.setVisibility(View.VISIBLE);
			if(position==0){
				if(nearestSize==0){
					holder.tvTag.setVisibility(View.GONE);
				}else{
					holder.tvTag.setVisibility(View.VISIBLE);
					holder.tvTag.setText(mCity.getNearestTitle());
				}
			}else{
				holder.tvTag.setVisibility(View.VISIBLE);
				holder.tvTag.setText(mCity.getAllTitle());				
			}
		}else{
			holder.tvTag.setVisibility(View.GONE);
			holder.vLine.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	class Holder {
		public TextView tvTitle;
		public TextView tvTag;
		public View vLine;
	}

}
