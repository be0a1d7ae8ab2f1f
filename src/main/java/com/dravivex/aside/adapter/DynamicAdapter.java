/*
 * Shows a feed of activity items, each with a poster avatar, action text, optional distance,
 * content text and image, and a link. refresh(List) replaces the feed, while loadMore and add
 * append to it. All three end in a redraw of the list. The hot-comment flag set by setHotComment
 * changes only which placeholder avatar getView uses. Tapping a row hands its link to
 * IntentUriExtract. The action button starts a reply screen for a result, so the host must be an
 * Activity.
 */
package com.dravivex.aside.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.aside.R;
import com.dravivex.aside.common.IntentUriExtract;
import com.dravivex.aside.entity.Dynamic;
import com.dravivex.aside.ui.ReplyDynamicEditActivity;
import com.dravivex.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DynamicAdapter extends BaseAdapter implements EBOAdapter {

	/**
	 * An Activity rather than a plain Context is needed because the action button calls
	 * startActivityForResult.
	 */
	private Activity context;
	private List<Dynamic> dynamics;

	private boolean isMyDynamic = false; // 是否是获取我的动态
	/**
	 * Only picks the fallback avatar when an item has no avatar URL.
	 */
	private boolean isHotComment = false;

	public DynamicAdapter(Activity context) {
		this.context = context;
		dynamics = new ArrayList<Dynamic>();
	}

	@Override
	public int getCount() {
		return dynamics.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.dynamic_list_item, null);
			holder.tvUserName = (TextView) convertView
					.findViewById(R.id.tv_username);
			holder.ivUserAvatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);

			holder.btnDynamicAction = (ImageView) convertView.findViewById(R.id.btn_dynamic_action);

			holder.btnGoDetail = convertView.findViewById(R.id.ll_template1);
			holder.vDistanceTag = convertView
					.findViewById(R.id.v_distance_tag);
			holder.tvAction = (TextView) convertView
					.findViewById(R.id.tv_action);
			holder.tvActionMessage = (TextView) convertView
					.findViewById(R.id.tv_action_message);
			holder.tvDistance = (TextView) convertView
					.findViewById(R.id.tv_distance);
			holder.tvContent = (TextView) convertView
					.findViewById(R.id.tv_content1);
			holder.ivContentIcon = (ImageView) convertView
					.findViewById(R.id.iv_content_icon);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_time);
			
			convertView.setTag(holder);
		} else
			holder = (Holder) convertView.getTag();

		final Dynamic bean = dynamics.get(position);
		String imageUrl = bean.getUserAvtar();
		
		// With no avatar URL, a drawable is set explicitly so a recycled row does not show the
		// previous item's picture.
		if (!TextUtils.isEmpty(imageUrl)) {
			ImageLoader.getInstance().displayImage(imageUrl, holder.ivUserAvatar);
		} else {
			if (isHotComment) {
				holder.ivUserAvatar.setImageResource(R.drawable.ic_hot_comment);
			} else {
				holder.ivUserAvatar.setImageResource(R.drawable.user_def);
			}
		}
				
				
		// The button appears only when the item has at least one action, and only the first
		// action's URL is passed on.
		if(bean.getDynamicActions()!=null&&bean.getDynamicActions().size()>0){
			holder.btnDynamicAction.setVisibility(View.VISIBLE);
			holder.btnDynamicAction.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent it =new Intent(context, ReplyDynamicEditActivity.class);
					
					it.putExtra("url", bean.getDynamicActions().get(0).getUrl());
					
					// Request code 10 sends the reply screen's result back to the hosting
					// Activity's onActivityResult.
					context.startActivityForResult(it, 10);
				}
			});
		}else{
			holder.btnDynamicAction.setVisibility(View.GONE);
		}
		
		// The distance text and its tag view are shown or hidden together, based on whether a
		// distance description exists.
		if(!TextUtils.isEmpty(bean.getDistanceDesc())){
			holder.tvDistance.setVisibility(View.VISIBLE);
			holder.vDistanceTag.setVisibility(View.VISIBLE);
			holder.tvDistance.setText(bean.getDistanceDesc());
		}else{
			holder.vDistanceTag.setVisibility(View.GONE);
			holder.tvDistance.setVisibility(View.GONE);
		}
				

		// The username view is always hidden in this feed; the name appears through the action
		// text instead.
		holder.tvUserName.setVisibility(View.GONE);

		holder.tvAction.setText(bean.getAction());
		
		if(!TextUtils.isEmpty(bean.getActionMessage())){
			holder.tvActionMessage.setText(bean.getActionMessage());
			holder.tvActionMessage.setVisibility(View.VISIBLE);
		}else{
			holder.tvActionMessage.setVisibility(View.GONE);
		}

		holder.tvDate.setText(Utility.getRelativeDate(context, bean.getDate()));
		holder.tvContent.setText(bean.getContent());

		// The content image view is hidden when there is no image URL, so rows without a picture
		// take no space for it.
		if (!TextUtils.isEmpty(bean.getImageUrl())) {
			holder.ivContentIcon.setVisibility(View.VISIBLE);
			// A final copy of the holder lets the anonymous listener reach the row's views.
			final Holder holderRef = holder;
			ImageLoader.getInstance().displayImage(bean.getImageUrl(), holder.ivContentIcon,new SimpleImageLoadingListener(){
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// When the image is not in the disk cache yet, the view is cleared to a
					// transparent drawable while the download runs. Without this, a recycled row
					// would keep showing the previous item's image. Cached images load fast enough
					// that this step is skipped.
					File fileCache = ImageLoader.getInstance().getDiskCache().get(bean.getImageUrl());
					if (!fileCache.exists()) {
						holderRef.ivContentIcon.setImageResource(R.drawable.transparent);
					} 					
				}
			});
			
		}else
			holder.ivContentIcon.setVisibility(View.GONE);
		
		
		holder.btnGoDetail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The link is parsed and routed in-app by IntentUriExtract, which is marked with
				// the in-site source.
				IntentUriExtract.extractIntentUri(context, Uri.parse(bean.getLink()),IntentUriExtract.SOURCE_INSITE);
			}
		});

		return convertView;
	}

	@Override
	public void refresh() {
		notifyDataSetChanged();
	}

	public void setIsMyDynamic(boolean b) {
		isMyDynamic = b;
	}

	public void refresh(List<Dynamic> list) {
		dynamics.clear();
		dynamics.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Appends after the existing items, unlike refresh(List), which clears them first.
	 */
	public void loadMore(List<Dynamic> list) {
		dynamics.addAll(list);
		refresh();
	}

	public void add(List<Dynamic> list) {
		dynamics.addAll(list);
		refresh();
	}

	class Holder {
		public TextView tvUserName;
		public ImageView ivUserAvatar;

		public ImageView btnDynamicAction;
		
		public View btnGoDetail;
		public View vDistanceTag;
		public TextView tvAction;
		public TextView tvActionMessage;
		public TextView tvDistance;
		public TextView tvDate;
		public TextView tvContent;
		public ImageView ivContentIcon;
	}

	public boolean isHotComment() {
		return isHotComment;
	}

	public void setHotComment(boolean isHotComment) {
		this.isHotComment = isHotComment;
	}

	protected void showToastCenter(String msgString) {
		Toast toast = Toast.makeText(context, msgString, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
