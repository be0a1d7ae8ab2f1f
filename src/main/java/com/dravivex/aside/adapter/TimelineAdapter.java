/*
 * Binds a list of Thread posts to recycled timeline rows, filling each row with user info, tags, a
 * referral link, the first hot comment, counts and an optional picture, and wiring taps that open
 * other activities. Data enters through refresh(List), which replaces the list, or loadMore, which
 * appends; both call notifyDataSetChanged so the list calls getView again. The display switches
 * isTime, isShowRefer and showIsMe, and the new-message tip, are adapter-wide fields read on every
 * bind. setNewMsgTip redraws at once, but setIsTime, setShowRefer and showIsMe only take effect at
 * the next redraw. Like and dislike taps update the local Thread and redraw before the network
 * request is sent.
 */
package com.dravivex.aside.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Refer;
import com.dravivex.aside.entity.Thread;
import com.dravivex.aside.poi.Place;
import com.dravivex.aside.topic.TopicTimelineActivity;
import com.dravivex.aside.ui.MyDynamicActivity;
import com.dravivex.aside.ui.PoiTimelineActivity;
import com.dravivex.aside.ui.ThreadReportActivity;
import com.dravivex.aside.ui.TruthActivity;
import com.dravivex.aside.ui.UserTimelineActivity;
import com.dravivex.aside.ui.fragments.OnCommentClickListener;
import com.dravivex.util.DeviceUtil;
import com.dravivex.util.Utility;
import com.dravivex.widget.CircleImageView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

@SuppressWarnings("deprecation")
public class TimelineAdapter extends BaseAdapter implements EBOAdapter {

	/**
	 * Display width in pixels, read once in the constructor and used as the picture width for
	 * every row until the adapter is recreated.
	 */
	private int dw;
	
	private Context context;
	private List<Thread> threads;
	private LayoutInflater mInflater;
	/**
	 * True shows the tvDistance/vDistanceTag pair and false shows the tvDistance1/vDistanceTag1
	 * pair; read only in getView.
	 */
	private boolean isTime = true;
	/**
	 * A non-empty tip shows the banner on row 0 only; the three counts below are handed to
	 * MyDynamicActivity when the banner is tapped.
	 */
	private String newMsgTip = "";
	private int cntComment = 0;
	private int cntRelative = 0;
	private int cntLike = 0;
	private OnCommentClickListener commentClickListener;
	/**
	 * When false, the referral row is hidden for every post whatever its Refer holds.
	 */
	private boolean isShowRefer = true;
	/**
	 * When true, posts whose isMe() is true get one of two "is me" markers, chosen by whether the
	 * user has a name.
	 */
	private boolean showIsMe = false;

	/**
	 * The list starts empty, so getCount is 0 until refresh(List) or loadMore supplies posts.
	 */
	public TimelineAdapter(Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(this.context);
		this.threads = new ArrayList<Thread>();
		DeviceUtil deviceUtil = new DeviceUtil(context);
		dw = deviceUtil.getDisplayWidth();
	}

	@Override
	public int getCount() {
		return threads.size();
	}

	/**
	 * Returns null outside 0..getCount()-1; with 3 posts, position 3 or -1 gives null. getView
	 * reads threads directly and does not go through this guard.
	 */
	@Override
	public Thread getItem(int position) {
		if (position >= 0 && position <= getCount() - 1) {
			return threads.get(position);
		}
		return null;
	}

	/**
	 * The position is the id, so a post's id changes whenever posts are inserted or removed ahead
	 * of it.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}


	/**
	 * Binds one post to a row, resetting every view's state in both branches of each check,
	 * because a recycled convertView still carries whatever the previous post set on it.
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each bind keeps its own row's holder: the image callbacks below run later, after other
		// rows have been bound.
		final ViewHolder holder;
		// A new row is inflated and all child views are looked up once and cached in the tag;
		// recycled rows reuse that holder and skip the lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = mInflater.inflate(R.layout.time_timeline_item, parent, false);
			holder.ivAvatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);
			holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
			holder.vNoUserTag = convertView.findViewById(R.id.no_user_tag);
			holder.btnReport = convertView.findViewById(R.id.btn_report);
			holder.btnComment = convertView.findViewById(R.id.ll_btn_comment);
			holder.ivThinExpro = convertView
					.findViewById(R.id.iv_thin_expro);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tvFrom = (TextView) convertView.findViewById(R.id.tv_from);
			holder.vLine = convertView.findViewById(R.id.iv_line);
			holder.llFrom = convertView.findViewById(R.id.ll_from);
			holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tvLikeCnt = (TextView) convertView.findViewById(R.id.tv_like_count);
			holder.tvDislikeCnt = (TextView) convertView.findViewById(R.id.tv_dislike_count);
			holder.btnNewMsg = (TextView) convertView.findViewById(R.id.tv_new_msg);
			holder.tvCommentCnt1 = (TextView) convertView.findViewById(R.id.tv_comment_count);
			holder.pbLoading = convertView.findViewById(R.id.pb_load);
			holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_pic);
			holder.btnLike = (ImageView) convertView.findViewById(R.id.btn_like);
			holder.btnDislike = (ImageView) convertView.findViewById(R.id.btn_dislike);
			holder.tvDistance1 = (TextView) convertView.findViewById(R.id.tv_distance1);
			holder.vDistanceTag1 = (ImageView) convertView.findViewById(R.id.v_distance_tag1);
			holder.vDistanceTag = (ImageView) convertView.findViewById(R.id.v_distance_tag);
			holder.favUser1 = (ImageView) convertView.findViewById(R.id.iv_favorited_1);
			holder.vBtnLike = convertView.findViewById(R.id.ll_btn_like);
			holder.vBtnDislike = convertView.findViewById(R.id.ll_btn_dislike);
			holder.vPoiTag = convertView.findViewById(R.id.v_poi_tag);
			holder.tvPoi = (TextView) convertView.findViewById(R.id.tv_poi);
			holder.llUserInfo = convertView.findViewById(R.id.ll_user_info);
			holder.vIsMeTag = convertView.findViewById(R.id.v_is_me);
			holder.tvIsMeTag = convertView.findViewById(R.id.tv_is_me);
			holder.tvHotComment = (TextView) convertView.findViewById(R.id.hot_comment);
			holder.llHotComment = convertView.findViewById(R.id.ll_hot_comment);
			holder.vRecommendTag = convertView.findViewById(R.id.iv_recommend);
			holder.hotTag = convertView.findViewById(R.id.iv_hot_comment_tag);
			holder.flImage = convertView.findViewById(R.id.fl_img_content);
			holder.vNoTxtEmpty = convertView.findViewById(R.id.v_no_txt_empty);
			holder.llTags = (LinearLayout) convertView.findViewById(R.id.ll_tags);
			holder.llPoi = (LinearLayout) convertView.findViewById(R.id.ll_poi);
			holder.tvPoiTitle = (TextView) convertView.findViewById(R.id.tv_poi_title);
			
		
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Indexes the list directly, so the position must be within 0..getCount()-1.
		final Thread t = threads.get(position);
		if (t.isRecommend()) {
			holder.vRecommendTag.setVisibility(View.VISIBLE);
		} else {
			holder.vRecommendTag.setVisibility(View.GONE);
		}
		final Place place = t.getPlace();
		// place is only dereferenced when isExistPOI() is true; the click handler captures it and
		// passes its uid.
		if (t.isExistPOI()) {
			holder.llPoi.setVisibility(View.VISIBLE);
			holder.tvPoiTitle.setText(place.getName());
			holder.llPoi.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							PoiTimelineActivity.class);
					intent.putExtra("uid", place.getUid());
					context.startActivity(intent);
				}
			});
		} else {
			holder.llPoi.setVisibility(View.GONE);
		}
		ArrayList<String> tags = t.getUserTags();
		// Tags are shown only for a non-anonymous post whose user has a name. Each tag adds a
		// styled TextView followed by a 20x10 spacer View, so 3 tags add 6 children;
		// removeAllViews runs first so tags from an earlier bind do not pile up.
		if (tags != null && tags.size() > 0 && !t.isAnonymous() && !TextUtils.isEmpty(t.getUser().getUserName())) {
			holder.llTags.removeAllViews();
			for (int i=0; i<tags.size(); i++) {
				String tag = tags.get(i);
				TextView tv = new TextView(context);
				tv.setBackgroundResource(R.drawable.ic_tag_bg);
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tv.setLayoutParams(params);
				tv.setTextSize(9f);
				tv.setGravity(Gravity.CENTER);
				// Tags of 6 or more characters get 8 px of side padding; shorter ones rely on the
				// background alone.
				if (tag.length() >= 6) {
					tv.setPadding(8, 0, 8, 0);
				}
				tv.setTextColor(context.getResources().getColor(R.color.gray));
				tv.setText(tag);
				View view = new View(context);
				LayoutParams params1 = new LayoutParams(20, 10);
				view.setLayoutParams(params1);
				holder.llTags.addView(tv);
				holder.llTags.addView(view);
				holder.llTags.setVisibility(View.VISIBLE);
			}
			
		} else {
			holder.llTags.setVisibility(View.GONE);
		}
		// Only the first hot comment in the list is shown.
		if (t.getHotComments() != null && t.getHotComments().size() > 0) {
			holder.tvHotComment.setText(t.getHotComments().get(0).getContent());
			holder.tvHotComment.setVisibility(View.VISIBLE);
			holder.llHotComment.setVisibility(View.VISIBLE);
			holder.hotTag.setVisibility(View.VISIBLE);
		} else {
			holder.llHotComment.setVisibility(View.GONE);
			holder.hotTag.setVisibility(View.GONE);
			
			holder.tvHotComment.setVisibility(View.GONE);
		}
		
		// The report screen receives the post id under "id".
		holder.btnReport.setOnClickListener(new OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ThreadReportActivity.class);
				intent.putExtra("id", t.getId());
				context.startActivity(intent);
			}
		});
		

		if (isTime) {
			// 最新，显示日期和距离
			holder.tvDistance1.setVisibility(View.GONE);
			holder.vDistanceTag1.setVisibility(View.GONE);

			holder.tvDistance.setVisibility(View.VISIBLE);
			holder.vDistanceTag.setVisibility(View.VISIBLE);
		} else {
			// 附近，显示距离
			holder.tvDistance.setVisibility(View.GONE);
			holder.vDistanceTag.setVisibility(View.GONE);

			holder.tvDistance1.setVisibility(View.VISIBLE);
			holder.vDistanceTag1.setVisibility(View.VISIBLE);
		}
		// The date is formatted relative to now by Utility.getRelativeDate.
		holder.tvTime.setText(Utility.getRelativeDate(context, t.getDate()));
		holder.tvContent.setText(t.getContent());
		if (isShowRefer) {
			holder.llFrom.setVisibility(View.VISIBLE);
		} else {
			holder.llFrom.setVisibility(View.GONE);
		}

		final Refer refer = t.getRefer();
		// This check decides the final visibility of llFrom, overriding the one set just above:
		// the referral row is hidden when referrals are off, there is no Refer, or its title is
		// empty.
		if (!isShowRefer || refer == null || TextUtils.isEmpty(refer.getReferTitle())) {
			holder.vLine.setVisibility(View.GONE);
			holder.llFrom.setVisibility(View.GONE);
		} else {
			holder.llFrom.setVisibility(View.VISIBLE);
			// 有父节点
			holder.tvFrom.setText(refer.getReferTitle());
			
			holder.tvFrom.setBackgroundColor(context.getResources().getColor(R.color.poi_title));
			holder.tvPoi.setTextColor(context.getResources().getColor(R.color.poi_title));

			holder.tvPoi.setText(refer.getReferName());
			holder.vLine.setVisibility(View.VISIBLE);

			// A non-empty referId makes the row clickable with an arrow, and referType picks the
			// target: 11 opens a topic with referId parsed as an Integer, 14 opens a user
			// timeline, 15 opens a place page and shows the place tag, 16 opens TruthActivity
			// without using the id. Any other type leaves the tag, margin and listener as they
			// were.
			if (!TextUtils.isEmpty(refer.getReferId())) {
				// 有referId可以跳转
				LayoutParams params;
				// The cast requires tvPoi's parent to be a LinearLayout, since these are
				// LinearLayout.LayoutParams.
				params = (LayoutParams) holder.tvPoi
						.getLayoutParams();
				holder.ivThinExpro.setVisibility(View.VISIBLE);
				holder.llFrom.setClickable(true);
				switch (refer.getReferType()) {
				case 11:
					holder.vPoiTag.setVisibility(View.GONE);
					// The name gets a 10 px left margin when the place tag is hidden and 0 when it
					// is shown (type 15).
					params.leftMargin = 10;
					holder.tvPoi.setLayoutParams(params);
					holder.llFrom
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											context,
											TopicTimelineActivity.class);
									intent.putExtra("topicId",
											Integer.valueOf(refer
													.getReferId()));
									context.startActivity(intent);
								}

							});
					break;
				case 14:
					holder.vPoiTag.setVisibility(View.GONE);
					params.leftMargin = 10;
					holder.tvPoi.setLayoutParams(params);
					holder.llFrom
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											context,
											UserTimelineActivity.class);
									intent.putExtra("userId",
											refer.getReferId());
									context.startActivity(intent);
								}

							});
					break;
				case 15:
					// 商家  poi
					holder.vPoiTag.setVisibility(View.VISIBLE);
					params.leftMargin = 0;
					holder.tvPoi.setLayoutParams(params);
					holder.llFrom.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											context, PoiTimelineActivity.class);
									intent.putExtra("uid", refer.getReferId());
									context.startActivity(intent);
								}
							});
					break;
				case 16:
					holder.vPoiTag.setVisibility(View.GONE);
					params.leftMargin = 10;
					holder.tvPoi.setLayoutParams(params);
					holder.llFrom.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, TruthActivity.class);
							context.startActivity(intent);
						}
					});
					break;
				default:
					break;
				}
			} else {

				// Without a referId the row is not clickable, except for type 16, whose target
				// needs no id and so is made clickable here.
				holder.llFrom.setClickable(false);
				holder.ivThinExpro.setVisibility(View.GONE);
				if(refer.getReferType()==16){
					holder.llFrom.setClickable(true);
					holder.vPoiTag.setVisibility(View.GONE);
					holder.ivThinExpro.setVisibility(View.VISIBLE);
					LayoutParams params;
					params = (LayoutParams) holder.tvPoi
							.getLayoutParams();
					params.leftMargin = 10;
					holder.tvPoi.setLayoutParams(params);
					holder.llFrom.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,
									TruthActivity.class);
							context.startActivity(intent);
						}

					});
				}
			}

		}

		// Both distance labels get the same text; isTime decides which one is visible.
		holder.tvDistance.setText(t.getDistance());
		holder.tvDistance1.setText(t.getDistance());
		// Counts are concatenated with "" to make a String, because setText(int) would treat the
		// number as a resource id.
		holder.tvLikeCnt.setText("" + t.getLikeCount());
		holder.tvCommentCnt1.setText("" + t.getCommentCount());

		// 用户信息
		if (t.getUser()!=null && !TextUtils.isEmpty(t.getUser().getUserName())) {
			holder.tvUserName.setText(t.getUser().getUserName());
			if (TextUtils.isEmpty(t.getUser().getUserAvatar())) {
				holder.ivAvatar.setImageResource(R.drawable.ic_avatar_def2);
			} else {
				// The default avatar is set when loading starts so a recycled row does not show
				// the previous post's avatar while the new one loads.
				ImageLoader.getInstance().displayImage(
						t.getUser().getUserAvatar(), holder.ivAvatar, new SimpleImageLoadingListener(){
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								super.onLoadingStarted(imageUri, view);
								holder.ivAvatar.setImageResource(R.drawable.ic_avatar_def2);
							}
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view, loadedImage);
								holder.ivAvatar.setImageBitmap(loadedImage);
							}
							
				});
			}
			holder.tvUserName.setVisibility(View.VISIBLE);
			holder.ivAvatar.setVisibility(View.VISIBLE);
		} else {
			// 匿名
			holder.tvUserName.setVisibility(View.GONE);
			holder.ivAvatar.setVisibility(View.GONE);
		}
		// Opens the author's timeline unless the user id is empty or the post is the viewer's own.
		holder.ivAvatar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!TextUtils.isEmpty(t.getUser().getUserId()) && !t.isMe()){
	    			Intent intent = new Intent(context, UserTimelineActivity.class);
	    			intent.putExtra("userId", t.getUser().getUserId());
	    			context.startActivity(intent);
        		}
			}
		});
		// Same target as the avatar tap, but also requires a non-null user and a non-anonymous
		// post.
		holder.llUserInfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(t.getUser()!=null && !TextUtils.isEmpty(t.getUser().getUserId()) && !t.isAnonymous() && !t.isMe()){
	    			Intent intent = new Intent(context, UserTimelineActivity.class);
	    			intent.putExtra("userId", t.getUser().getUserId());
	    			context.startActivity(intent);
        		}
			}
		});

		if(t.isAnonymous()) {
			holder.vNoUserTag.setVisibility(View.VISIBLE);
		}else {
			holder.vNoUserTag.setVisibility(View.GONE);
		}

		// A zero or negative dislike count shows a fixed label instead of the number.
		if (t.getDislikeCount() > 0) {
			holder.tvDislikeCnt.setText("" + t.getDislikeCount());
		} else {
			holder.tvDislikeCnt.setText("踩");
		}

		// The banner appears only on the first row, and only while a tip is set.
		if (!TextUtils.isEmpty(newMsgTip) && position == 0) {
			holder.btnNewMsg.setText(newMsgTip);
			holder.btnNewMsg.setVisibility(View.VISIBLE);
		} else {
			holder.btnNewMsg.setVisibility(View.GONE);
		}

		holder.btnNewMsg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MyDynamicActivity.class);
				intent.putExtra("cntRelative", cntRelative);
				intent.putExtra("cntComment", cntComment);
				intent.putExtra("cntLike", cntLike);
				context.startActivity(intent);
				// Clearing the tip after opening the activity hides the banner, because
				// setNewMsgTip redraws.
				setNewMsgTip("", 0, 0, 0);
			}
		});

		if (t.isLike()) {
			holder.btnLike.setImageResource(R.drawable.ic_uped_48);
		} else {
			holder.btnLike.setImageResource(R.drawable.ic_up_48);
		}
		if (t.isDisLike()) {
			holder.btnDislike.setImageResource(R.drawable.ic_downed_48);
		} else {
			holder.btnDislike.setImageResource(R.drawable.ic_down_48);
		}

		// 被删除的帖子显示红色
		if (t.isRemove()) {
			holder.tvContent.setTextColor(context.getResources().getColor(R.color.red));
		} else {
			holder.tvContent.setTextColor(context.getResources().getColor(
					R.color.thin_black));
		}
		
		// With no picture the frame, picture and progress view are hidden and the text is always
		// shown, even when empty.
		if (TextUtils.isEmpty(t.getImgUrl())) {
			holder.flImage.setVisibility(View.GONE);
			holder.ivPic.setVisibility(View.GONE);

			holder.tvContent.setVisibility(View.VISIBLE);
			holder.pbLoading.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(t.getFavUserAvatar())) {
				ImageLoader.getInstance().displayImage(t.getFavUserAvatar(),
						holder.favUser1);
				holder.favUser1.setVisibility(View.VISIBLE);
			}else{
				holder.favUser1.setVisibility(View.GONE);
			}
		} else {
			holder.flImage.setVisibility(View.VISIBLE);
			holder.tvContent.setMinHeight(0);
			
			// The same URL is the load address and the disk cache key checked in onLoadingStarted.
			final String imageUrlKey = t.getImgUrl();

			ImageLoader.getInstance().displayImage(imageUrlKey, holder.ivPic,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri,
								View view) {
							// Sizes the picture before the bitmap arrives: width is dw and height
							// keeps the post's aspect ratio, computed in double then truncated.
							// For an 800x600 image and dw 1080, height = 600/800*1080 = 810. The
							// cast requires ivPic's parent to be a FrameLayout.
							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.ivPic
									.getLayoutParams();
							lp.width = dw;
							lp.height = (int) (t.getImageHeight() * 1.0 / t.getImageWidth() * lp.width);
							holder.ivPic.setLayoutParams(lp);

							// A picture not yet in the disk cache shows the default background
							// with the progress view; a cached one hides the progress view at
							// once.
							File f = ImageLoader.getInstance().getDiskCache()
									.get(imageUrlKey);

							holder.pbLoading.setVisibility(View.VISIBLE);
							if (!f.exists()) {

								holder.ivPic
										.setImageResource(R.drawable.default_bg);
							} else {

								holder.pbLoading.setVisibility(View.GONE);
							}
						}

						// Failure, completion and cancellation each hide the progress view, so it
						// never outlives the load.
						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							holder.pbLoading.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							holder.pbLoading.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							holder.pbLoading.setVisibility(View.GONE);
						}

					});

			holder.ivPic.setVisibility(View.VISIBLE);

			// With a picture, empty text is hidden entirely; vNoTxtEmpty stays hidden in both
			// branches.
			if (!TextUtils.isEmpty(t.getContent())) {
				holder.tvContent.setVisibility(View.VISIBLE);
				holder.vNoTxtEmpty.setVisibility(View.GONE);
			} else {
				holder.tvContent.setVisibility(View.GONE);
				holder.vNoTxtEmpty.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(t.getFavUserAvatar())) {
				ImageLoader.getInstance().displayImage(t.getFavUserAvatar(),
						holder.favUser1);
				holder.favUser1.setVisibility(View.VISIBLE);
			}else{
				holder.favUser1.setVisibility(View.GONE);
			}
		}
		// Acts only if the post is not yet liked. setLike bumps the count and redraws before the
		// request is sent; both response handlers are empty, so the local state stays as set
		// whatever the server answers. position is the index captured at bind time.
		OnClickListener likeClick = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!t.isLike()) {
					setLike(position);
					HttpRequestHelper.getInstance(context).doLikeThread(
							t.getId(), new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(
										int statusCode,
										Header[] headers,
										byte[] responseBody) {
								}

								@Override
								public void onFailure(
										int statusCode,
										Header[] headers,
										byte[] responseBody,
										Throwable error) {
								}

							});
				}

			}
		};
		// Mirrors the like tap. Neither tap clears the other flag, so a post can end up both liked
		// and disliked.
		OnClickListener dislikeClick = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!t.isDisLike()) {
					setDisLike(position);
					HttpRequestHelper.getInstance(context).doDislikeThread(
							t.getId(), new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(
										int statusCode,
										Header[] headers,
										byte[] responseBody) {
								}

								@Override
								public void onFailure(
										int statusCode,
										Header[] headers,
										byte[] responseBody,
										Throwable error) {
								}

							});
				}

			}
		};
		holder.btnLike.setOnClickListener(likeClick);
		holder.btnDislike.setOnClickListener(dislikeClick);

		// Without a listener the comment button is made non-clickable; with one, the tap reports
		// the post id and its position.
		if (commentClickListener != null) {
			holder.btnComment.setClickable(true);
			holder.btnComment.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					commentClickListener.onClick(t.getId(), position);
				}
			});
		} else {
			holder.btnComment.setClickable(false);
		}
		// For the viewer's own post, vIsMeTag shows when the user has a name and tvIsMeTag when
		// not; in every other case both stay hidden.
		if (showIsMe) {
			if (t.isMe()) {
				if(t.getUser()!=null && !TextUtils.isEmpty(t.getUser().getUserName())){
					holder.vIsMeTag.setVisibility(View.VISIBLE);
					holder.tvIsMeTag.setVisibility(View.GONE);
				}else{
					holder.tvIsMeTag.setVisibility(View.VISIBLE);
					holder.vIsMeTag.setVisibility(View.GONE);
				}
				
			} else {
				holder.vIsMeTag.setVisibility(View.GONE);
				holder.tvIsMeTag.setVisibility(View.GONE);
			}
		} else {
			holder.vIsMeTag.setVisibility(View.GONE);
			holder.tvIsMeTag.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Applies from the next getView; it does not redraw by itself.
	 */
	public void setOnCommentClickListener(OnCommentClickListener listener) {
		this.commentClickListener = listener;
	}

	/**
	 * Marks the post liked and adds one to its count, e.g. 4 becomes 5, then redraws all visible
	 * rows. The position must be within the list.
	 */
	public void setLike(int position) {
		Thread t = threads.get(position);
		t.setLike(true);
		t.setLikeCount(t.getLikeCount() + 1);
		this.notifyDataSetChanged();
	}

	/**
	 * Same as setLike for dislikes; the like state is left untouched.
	 */
	public void setDisLike(int position) {
		Thread t = threads.get(position);
		t.setDisLike(true);
		t.setDislikeCount(t.getDislikeCount() + 1);
		this.notifyDataSetChanged();
	}

	/**
	 * Arguments arrive in the order like, comment, relative. An empty msg hides the banner on the
	 * redraw this triggers.
	 */
	public void setNewMsgTip(String msg, int cntLike, int cntComment, int cntRelative) {
		this.newMsgTip = msg;
		this.cntComment = cntComment;
		this.cntRelative = cntRelative;
		this.cntLike = cntLike;
		this.notifyDataSetChanged();
	}

	/**
	 * No redraw here; the new mode shows at the next getView.
	 */
	public void setIsTime(boolean isTime) {
		this.isTime = isTime;
	}

	/**
	 * One per inflated row, stored in the row's tag, caching every child view getView writes to.
	 */
	class ViewHolder {

		private TextView tvUserName;
		private TextView tvTime;
		private TextView tvFrom;
		private TextView tvDistance;
		private TextView tvContent;
		private TextView tvLikeCnt;
		private TextView tvDislikeCnt;
		private TextView btnNewMsg;
		private TextView tvCommentCnt1;
		private TextView tvDistance1;
		private TextView tvPoi;
		private TextView tvPoiTitle;

		private ImageView ivPic;
		private ImageView btnLike;
		private ImageView btnDislike;
		private ImageView vDistanceTag;
		private ImageView vDistanceTag1;
		private ImageView favUser1;

		private CircleImageView ivAvatar;
		private View vNoUserTag;
		private View btnReport;
		private View btnComment;
		private View pbLoading;
		private View vLine;
		private View llFrom;
		private View ivThinExpro;
		private View vBtnLike;
		private View vBtnDislike;
		private View vPoiTag;
		private View llUserInfo;

		private View vIsMeTag;
		private View tvIsMeTag;
		private View llHotComment;
		private View vRecommendTag;
		private View hotTag;
		private View flImage;
		private View vNoTxtEmpty;
		private LinearLayout llTags;
		private LinearLayout llPoi;
		

		private TextView tvHotComment;
	}

	/**
	 * Redraws with the current list; also the target of loadMore and commentCntAdd.
	 */
	@Override
	public void refresh() {
		this.notifyDataSetChanged();
	}

	/**
	 * Copies the elements into the adapter's own list, so later changes to the caller's list are
	 * not seen, though the Thread objects themselves are shared and setLike and similar calls
	 * change them.
	 */
	public void refresh(List<Thread> list) {
		this.threads.clear();
		this.threads.addAll(list);
		this.notifyDataSetChanged();
	}

	/**
	 * Appends after the existing posts, keeping current positions unchanged, then redraws.
	 */
	public void loadMore(List<Thread> list) {
		threads.addAll(list);
		refresh();
	}

	/**
	 * Adds one to the post's comment count, e.g. 2 becomes 3, and redraws.
	 */
	public void commentCntAdd(int position) {
		Thread t = threads.get(position);
		t.setCommentCount(t.getCommentCount() + 1);
		refresh();
	}

	/**
	 * Empties the list without notifying, so the view keeps its current rows until a later call
	 * redraws.
	 */
	public void clear() {
		threads.clear();
	}

	/**
	 * Takes effect at the next redraw; when false, getView hides the referral row for every post.
	 */
	public void setShowRefer(boolean isShowRefer) {
		this.isShowRefer = isShowRefer;
	}
	
	/**
	 * Takes effect at the next redraw; enables the "is me" markers on the viewer's own posts.
	 */
	public void showIsMe(boolean isShowIsMe) {
		this.showIsMe = isShowIsMe;
	}

}
