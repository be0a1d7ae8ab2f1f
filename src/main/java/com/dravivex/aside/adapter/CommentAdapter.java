/*
 * Comment list adapter with one leading row: row 0 hides its comment view, and rows 1..n show
 * comments[row-1]. Each comment row wires four actions. Like marks comments locally before sending
 * a request, and Report opens ThreadReportActivity. Reply opens ReplyEditActivity for a result,
 * and Delete confirms, then removes the comment once the server's Message reports success.
 */
package com.dravivex.aside.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Comment;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.ui.ReplyEditActivity;
import com.dravivex.aside.ui.ThreadReportActivity;
import com.dravivex.util.Utility;
import com.dravivex.widget.CircleImageView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter implements EBOAdapter {
	class ViewHolder {

		private TextView tvDate;
		private TextView tvDistance;
		private TextView tvContent;
		private TextView tvFloorDesc;

		private CircleImageView ivAvatar;
		private View vLine;

		private View btnReport;
		private View btnReply;
		private View btnDelete;
		private View viewDelete;
		private View viewReport;
		private View vCommentItem;
		private ImageView ivIsHot;

		private ImageView btnLike;
		private TextView tvLikeCnt;

		private ImageView ivCommentTag;
		private TextView tvCommentTag;

		private View vSplite;
		private View llOpt;
		private View llTag;
	}

	/**
	 * One holder field is reused across getView calls; the click listeners capture c and position
	 * instead of it.
	 */
	ViewHolder holder = null;
	private Activity context;
	private List<Comment> comments;
	private LayoutInflater mInflater;

	public CommentAdapter(Activity context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.comments = new ArrayList<Comment>();
	}

	@Override
	public int getCount() {
		// One extra row for the leading row, so n comments give n+1 rows.
		return comments.size() + 1;
	}

	@Override
	public Comment getItem(int position) {
		// Any position outside 0..size-1 returns null instead of throwing.
		return position >= 0 && position < comments.size() ? comments.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.comment_item, parent, false);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_distance);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tvFloorDesc = (TextView) convertView.findViewById(R.id.tv_floor_desc);

			holder.ivAvatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);
			holder.vLine = convertView.findViewById(R.id.v_line);

			holder.btnReport = convertView.findViewById(R.id.btn_report);
			holder.btnReply = convertView.findViewById(R.id.btn_reply);
			holder.btnDelete = convertView.findViewById(R.id.btn_delete);
			holder.viewDelete = convertView.findViewById(R.id.view_delete);
			holder.viewReport = convertView.findViewById(R.id.view_report);
			holder.vCommentItem =  convertView.findViewById(R.id.ll_comment_view);
			holder.ivIsHot = (ImageView) convertView.findViewById(R.id.iv_ishot);
			
			holder.btnLike = (ImageView) convertView.findViewById(R.id.btn_like);
			holder.tvLikeCnt = (TextView) convertView.findViewById(R.id.tv_like_count);
			
			holder.ivCommentTag = (ImageView) convertView.findViewById(R.id.iv_comment_tag);
			holder.tvCommentTag = (TextView) convertView.findViewById(R.id.tv_comment_tag);
			holder.llTag = convertView.findViewById(R.id.ll_tag);
			holder.vSplite = convertView.findViewById(R.id.v_splite);
			holder.llOpt = convertView.findViewById(R.id.ll_opt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Leading row: only the empty frame is drawn, with no comment and no line.
		if(position==0){
			holder.vLine.setVisibility(View.GONE);
			holder.vCommentItem.setVisibility(View.GONE);
		}else{
			// Row offset: with 3 comments, rows 1, 2, 3 show indexes 0, 1, 2.
			final Comment c = comments.get(position - 1);
			holder.vCommentItem.setVisibility(View.VISIBLE);
			// The last row never shows its bottom line; for other rows isShowBottomLine decides,
			// replacing the VISIBLE set just before.
			if (position == comments.size()) {
				holder.vLine.setVisibility(View.GONE);
			} else {
				holder.vLine.setVisibility(View.VISIBLE);
				if (c.isShowBottomLine()) {
					holder.vLine.setVisibility(View.VISIBLE);
				} else {
					holder.vLine.setVisibility(View.GONE);
				}
			}
			
			// When both flags are set, the all-comments header wins; the splitter shows only with
			// that header.
			if(c.isShowAllTag()||c.isShowHotTag()){
				holder.llTag.setVisibility(View.VISIBLE);
				if(c.isShowAllTag()){
					holder.vSplite.setVisibility(View.VISIBLE);
					holder.ivCommentTag.setImageResource(R.drawable.ic_all_comments);
					holder.tvCommentTag.setText("全部评论");
				}else{
					holder.vSplite.setVisibility(View.GONE);
					holder.ivCommentTag.setImageResource(R.drawable.ic_hot_comments);
					holder.tvCommentTag.setText("热门评论");
				}
			}else{
				holder.llTag.setVisibility(View.GONE);
				holder.vSplite.setVisibility(View.GONE);
			}
			holder.tvDate.setText(Utility.getRelativeDate(context, c.getDate()));
			holder.tvContent.setText(c.getContent());
			holder.tvDistance.setText(c.getDistance());
			holder.tvFloorDesc.setText(c.getFloorDesc());
			// Concatenating with "" makes a String, so setText(CharSequence) runs rather than
			// setText(int), which would look up a resource id.
			holder.tvLikeCnt.setText(""+c.getLikeCount());
			if (c.isRemoved())
				holder.tvContent.setTextColor(context.getResources().getColor(R.color.red));
			else
				holder.tvContent.setTextColor(context.getResources().getColor(R.color.black));
			
			if(c.isLike())
				holder.btnLike.setImageResource(R.drawable.ic_uped_40);
			else
				holder.btnLike.setImageResource(R.drawable.ic_up_40);
			
			if (c.isUserCandelete()) {
				holder.btnDelete.setVisibility(View.VISIBLE);
				holder.viewDelete.setVisibility(View.VISIBLE);
			} else {
				holder.btnDelete.setVisibility(View.GONE);
				holder.viewDelete.setVisibility(View.GONE);
			}
			
			// Hot comments hide the report button and its divider.
			if(c.isHotComment()){
				holder.btnReport.setVisibility(View.GONE);
				holder.viewReport.setVisibility(View.GONE);
			}else{
				holder.btnReport.setVisibility(View.VISIBLE);
				holder.viewReport.setVisibility(View.VISIBLE);
			}
			
			holder.btnLike.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Already-liked comments ignore taps. Otherwise local state updates before the
					// request, and both response handlers are empty, so a failed request is not
					// rolled back.
					if(!c.isLike()){
						// position-1 turns the row into the list index.
						setLike(position-1);
						HttpRequestHelper.getInstance(context).doLikeComment(c.getThreadId(), c.getId(), new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								
							}
							
							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								
							}
						});
					}
				}
			});
			
			holder.btnReport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ThreadReportActivity.class);
					intent.putExtra("id", c.getThreadId());
					intent.putExtra("comment_id", c.getId());
					context.startActivity(intent);
				}
			});

			holder.btnReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ReplyEditActivity.class);
					intent.putExtra("comment", c);
					// Request code 10 is delivered to the hosting activity's onActivityResult.
					context.startActivityForResult(intent, 10);
				}
			});

			holder.btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The delete request is only sent after the user confirms the dialog.
					Utility.createConfrmDialog(context, "确定要删除这条评论吗？", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							HttpRequestHelper.getInstance(context).deleteComment(c.getThreadId(), c.getId(), new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
									try {
										// Only a Message with isResult true removes the comment
										// and redraws; a parse failure is printed and the list
										// stays as it was.
										Message msg = new Message(new JSONObject(new String(responseBody)));
										if (msg.isResult()) {
											Toast.makeText(context, msg.getMsg(), Toast.LENGTH_SHORT).show();
											// Removes the captured Comment object, found by
											// equals.
											comments.remove(c);
											refresh();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
									try {
										// The failure body is parsed for a message too; a null or
										// non-JSON body throws and is caught, so no toast appears.
										Message msg = new Message(new JSONObject(new String(responseBody)));
										Toast.makeText(context, msg.getMsg(), Toast.LENGTH_SHORT).show();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					}).show();
				}
			});

			// An empty avatar URL shows the bundled default image instead of starting a load.
			if (TextUtils.isEmpty(c.getUserAvtar())) {
				holder.ivAvatar.setImageResource(R.drawable.user_def);
			} else {
				ImageLoader.getInstance().displayImage(c.getUserAvtar(), holder.ivAvatar);
			}

			if (c.isHot()) {
				holder.ivIsHot.setVisibility(View.VISIBLE);
			} else {
				holder.ivIsHot.setVisibility(View.GONE);
			}

		}
		return convertView;
	}
	
	/**
	 * Marks every comment with the liked comment's id, so duplicate entries stay in step. For
	 * example, two entries with id 7 and count 4 both become liked with count 5.
	 */
	public void setLike(int position){
		Comment liked = comments.get(position);
		for(Comment c:comments){
			if(liked.getId()==c.getId()){
				c.setLike(true);
				c.setLikeCount(c.getLikeCount()+1);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * Copies the given items into the adapter's own list, so later changes to the caller's list do
	 * not affect it.
	 */
	public void refresh(List<Comment> comments) {
		this.comments.clear();
		this.comments.addAll(comments);
		notifyDataSetChanged();
	}

	/**
	 * Appends to the end, then redraws through refresh().
	 */
	public void loadMore(List<Comment> comments) {
		this.comments.addAll(comments);
		refresh();
	}

	public void addOneComment(Comment comment) {
		this.comments.add(comment);
		refresh();
	}

}
