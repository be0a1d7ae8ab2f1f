/*
 * Shows a menu of entries, each row built from a MenuNotify's title and icon URL. refresh replaces
 * the whole menu and then redraws it, so entries are never merged.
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
import com.dravivex.aside.entity.MenuNotify;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FindMenuAdapter extends BaseAdapter {

	private ArrayList<MenuNotify> list;
	
	private Context context;
	
	public FindMenuAdapter(Context context) {
		this.context = context;
		this.list = new ArrayList<MenuNotify>();
	}
	
	/**
	 * Clears before adding, so passing the same list again does not duplicate entries.
	 */
	public void refresh(ArrayList<MenuNotify> list) {
		this.list.clear();
		this.list.addAll(list);
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public MenuNotify getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Rows are recycled through the holder stored as the view's tag, so the child lookups run
		// only when a row is first inflated.
		Holder holder;
		
		if(convertView==null){
			holder  =new  Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.find_menu_item, null);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_menu_title);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_menu_icon);
			
			convertView.setTag(holder);
		}else
			holder = (Holder) convertView.getTag();
		
		MenuNotify bean = list.get(position);
		
		holder.tvTitle.setText(bean.getTitle());
		// The icon is loaded asynchronously from its URL into the recycled image view, which
		// replaces whatever an earlier row left there.
		ImageLoader.getInstance().displayImage(bean.getIcon(), holder.ivIcon);
				
		return convertView;
	}
	
	class Holder{
		public TextView tvTitle;
		public ImageView ivIcon;
		
	}

}
