/*
 * List adapter of visitor avatars: refresh replaces the list and loadMore appends to it. getView
 * loads each visitor's user avatar URL into a circular image view through Universal Image Loader.
 */
package com.dravivex.aside.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dravivex.aside.R;
import com.dravivex.aside.entity.Visitor;
import com.dravivex.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class AvatarAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Visitor> list;

	public AvatarAdapter(Context context) {
		this.context = context;
		list = new ArrayList<Visitor>();
	}

	public void refresh(ArrayList<Visitor> beans) {
		list.clear();
		list.addAll(beans);
		this.notifyDataSetChanged();
	}

	public void loadMore(ArrayList<Visitor> beans) {
		list.addAll(beans);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Visitor getItem(int position) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.visitor_avatar_item, null);
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Visitor bean = list.get(position);
		// The holder variable is assigned in two branches, so a final copy is needed for the
		// anonymous listener to reference it.
		final Holder loadingHolder = holder;
		ImageLoader.getInstance().displayImage(bean.getUser().getAvater(), holder.avatar, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				// Shows the default avatar as soon as loading starts, so a recycled row does not
				// keep the previous visitor's image while the new one downloads.
				loadingHolder.avatar.setImageResource(R.drawable.ic_avatar_def2);
			}
		});
		return convertView;
	}

	class Holder {
		public CircleImageView avatar;
	}

}
