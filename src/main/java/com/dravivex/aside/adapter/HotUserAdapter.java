/*
 * Shows a list of featured users as picture tiles with a title. Each tile opens that user's
 * timeline when tapped. The constructor reads the screen size once. As each picture starts
 * loading, that width is used to size the tile so it keeps the image's aspect ratio. refresh
 * replaces the users, and loadMore appends to them.
 */
package com.dravivex.aside.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.aside.R;
import com.dravivex.aside.entity.HotUser;
import com.dravivex.aside.ui.UserTimelineActivity;
import com.dravivex.util.DeviceUtil;
import com.dravivex.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HotUserAdapter extends BaseAdapter{
	
	Activity context;
	ArrayList<HotUser> list;
	/**
	 * Read once when the adapter is built, so a later rotation does not change tile sizes.
	 */
	int dWidth;
	int dHeight;

	public HotUserAdapter(Activity context) {
		this.context = context;
		this.list = new ArrayList<HotUser>();
		DeviceUtil dUtil = new DeviceUtil(context);
		dWidth = dUtil.getDisplayWidth();
		dHeight = dUtil.getDisplayHeight();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.hot_user_item,null);
			holder.ivPicture = (ImageView) convertView.findViewById(R.id.iv_user_img);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_user_title);
			convertView.setTag(holder);
		}else
			holder = (Holder) convertView.getTag();
		
		final HotUser user = list.get(position);
		
		holder.tvTitle.setText(user.getTitle());
		
		// A final copy of the holder lets the image listener reach the row's views.
		final Holder holderRef = holder;
		
		ImageLoader.getInstance().displayImage(user.getImage(),holder.ivPicture, new ImageLoadingListener(){

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap bitmap) {
				// Sets the decoded bitmap directly once loading completes.
				holderRef.ivPicture.setImageBitmap(bitmap);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				
			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				// Sizing is skipped when either stored dimension is zero, which also avoids
				// dividing by a zero width. For example, with a display width of 1080 and a px2dip
				// result of 10, the width is (1080 - 10) / 2 = 535. A 400×600 image then gets a
				// height of 535 × 600 / 400 = 802, using integer division.
				if(user.getImageWidth() !=0&&user.getImageHeight() !=0) {
					int width = (dWidth - Utility.px2dip(context, 30))/2;
					int height = width * user.getImageHeight() / user.getImageWidth();
					holderRef.ivPicture.getLayoutParams().height = height;
					holderRef.ivPicture.getLayoutParams().width = width;
				}
				
				// Until the picture is downloaded, a default background is shown, so a recycled
				// tile never shows another user's picture.
				File fileCache = ImageLoader.getInstance().getDiscCache().get(imageUri);
				if (!fileCache.exists()) {
					holderRef.ivPicture
							.setImageResource(R.drawable.default_bg);
				} 
			}
			
		});
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The HotUser's id is passed as the user id extra for the timeline screen.
				Intent it = new Intent(context,UserTimelineActivity.class);
				it.putExtra("userId", user.getId());
				context.startActivity(it);
			}
		});
		
		return convertView;
	}
	
	public void refresh(List<HotUser> persons){
		list.clear();
		list.addAll(persons);
		notifyDataSetChanged();
	}
	
	public void loadMore(List<HotUser> persons){
		list.addAll(persons);
		notifyDataSetChanged();
	}
	
	class Holder{
		public ImageView ivPicture;
		public TextView tvTitle;
	}

}
