/*
 * Shows a list of titles and marks one of them as selected by its color. The selected row's
 * position is kept in index. setIndex changes that position and redraws the list. getView gives
 * that row the pressed-tab color and every other row gray.
 */
package com.dravivex.aside.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravivex.aside.R;
import com.dravivex.aside.entity.Limit;

import java.util.ArrayList;

public class LimitAdapter extends BaseAdapter{
	
	private Context context;
	private ArrayList<Limit> list;
	/**
	 * Starts at 0, so the first row is highlighted until setIndex is called.
	 */
	private int index = 0;
	
	public LimitAdapter(Context context) {
		this.context = context;
		this.list = new ArrayList<Limit>();
	}
	
	/**
	 * Clears before adding, so the new list replaces the old one.
	 */
	public void refresh(ArrayList<Limit> list) {
		this.list.clear();
		// A null list leaves the adapter empty.
		if(list!=null) this.list.addAll(list);
		this.notifyDataSetChanged();
	}
	
	public void loadMore(ArrayList<Limit> list) {
		this.list.addAll(list);
		this.notifyDataSetChanged();
	}
	
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Limit getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView==null){
			holder = new Holder();			
			convertView = LayoutInflater.from(context).inflate(R.layout.sub_item, null);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_child);
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		
		Limit bean = list.get(position);
	
		holder.tvTitle.setText(bean.getTitle());
		
		// The highlight follows position rather than the item, so after a refresh the same slot
		// stays highlighted even if a different title now sits there.
		if(position == index)
			holder.tvTitle.setTextColor(context.getResources().getColor(R.color.home_tab_text_color_press));
		else
			holder.tvTitle.setTextColor(context.getResources().getColor(R.color.gray_white));
		
		return convertView;
	}
	
	/**
	 * Redraws all rows, because the previously highlighted row must also go back to gray.
	 */
	public void setIndex(int index){
		this.index = index;
		notifyDataSetChanged();
	}

	class Holder{
		public TextView tvTitle;
	}
}
