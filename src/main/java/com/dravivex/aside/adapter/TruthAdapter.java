/*
 * Holds a copy of TinyGame items and binds each one to a row with its text, an optional picture
 * loaded through ImageLoader, and a share button. The button's click listener is rebuilt on every
 * getView with that call's position. That listener reads the adapter's listener field when
 * clicked, so setShareBtnClickListener takes effect even for rows already shown.
 */
package com.dravivex.aside.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.aside.R;
import com.dravivex.aside.entity.TinyGame;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Truth-or-dare items: the text, its picture when there is one, and a share button. The share
 * button reports the adapter index, not the list position, so callers can use getItem directly.
 */
public class TruthAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<TinyGame> list;
	/**
	 * May stay null. Share clicks are then ignored.
	 */
	private ShareBtnClickListener shareBtnClickListener;

	public TruthAdapter(Context context) {
		this.context = context;
		list = new ArrayList<TinyGame>();
	}

	public void refresh(List<TinyGame> beans) {
		list.clear();
		// A null list throws here, unlike TagAdapter.refresh.
		list.addAll(beans);
		this.notifyDataSetChanged();
	}

	public void setShareBtnClickListener(ShareBtnClickListener listener) {
		this.shareBtnClickListener = listener;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public TinyGame getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// final so the anonymous loading listener can reach this row's image view.
		final Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(R.layout.truth_item, null);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			holder.ivImg = (ImageView) convertView.findViewById(R.id.iv_img);
			holder.btnShare = convertView.findViewById(R.id.btn_share);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		TinyGame bean = list.get(position);
		holder.tvContent.setText(bean.getContent());
		// A row without a picture hides the image view. The other branch sets it visible again,
		// because a recycled row may arrive hidden.
		if (TextUtils.isEmpty(bean.getImgUrl())) {
			holder.ivImg.setVisibility(View.GONE);
		} else {
			holder.ivImg.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(bean.getImgUrl(), holder.ivImg, new SimpleImageLoadingListener() {
				// A recycled row shows the placeholder instead of the previous item's picture
				// while this one loads.
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					holder.ivImg.setImageResource(R.drawable.default_bg);
				}
			});
		}
		// Set on every bind, replacing the listener left from the row's previous item. A row
		// reused for item 5 reports 5, not its old index.
		holder.btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shareBtnClickListener != null) {
					shareBtnClickListener.onBtnClick(position);
				}
			}
		});
		return convertView;
	}

	class Holder {
		public TextView tvContent;
		public ImageView ivImg;
		public View btnShare;
	}

	/**
	 * Receives the position getView was called with, usable directly with getItem.
	 */
	public interface ShareBtnClickListener {
		void onBtnClick(int position);
	}

}
