/*
 * Shows one thread with a header and a paged, pull-to-refresh comment list, and lets the user
 * comment, like, share, delete, report or blacklist its author. onCreate either receives a
 * serialized thread and builds the header and CommentAdapter at once, or keeps only threadId and
 * leaves both to the first successful getThreadInfo. onCreateOptionsMenu looks up the menu items
 * and then calls getThreadInfo, whose success refreshes the header and menu and then calls
 * getThreadComments; pull-to-refresh repeats that chain. The loaders, the comment poster and the
 * reply result all share page, thread and adapter. The loading dialog closes only once both
 * commentLoadEnd and imageLoadEnd are set.
 */
package com.dravivex.aside.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.aside.BaseFragmentActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.CommentAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Comment;
import com.dravivex.aside.entity.GlobalSwitch;
import com.dravivex.aside.entity.Image;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.entity.Refer;
import com.dravivex.aside.entity.Share;
import com.dravivex.aside.entity.ShowShare;
import com.dravivex.aside.entity.UserInfo;
import com.dravivex.aside.share.ShareUtil;
import com.dravivex.aside.topic.TopicTimelineActivity;
import com.dravivex.emoji.EmojiEditText;
import com.dravivex.emoji.EmojiFragment;
import com.dravivex.emoji.EmojiGridFragment;
import com.dravivex.emoji.entity.Emoji;
import com.dravivex.util.DeviceUtil;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.dravivex.widget.CircleImageView;
import com.dravivex.widget.TweetEdit;
import com.dravivex.widget.photo.GalleryActivity;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Implements the gesture listener so that a rightward fling can close the screen. It also
 * implements the two emoji callbacks, so the EmojiFragment placed in emoji_frame can type into
 * mEditText.
 */
@SuppressLint({"NewApi", "CutPasteId"})
public class DetailActivity extends BaseFragmentActivity implements
		GestureDetector.OnGestureListener,
		EmojiFragment.OnEmojiBackspaceClickedListener,
		EmojiGridFragment.OnEmojiClickedListener {

	// Comment list. Its refreshable ListView carries the footer and the inflated thread header, so
	// list positions are offset from adapter indexes.
	private PullToRefreshListView listView;
	// Header views bound by initHeader and refreshed again by getThreadInfo. They stay null until
	// initHeader has run.
	private TextView tvContent, tvDistance, tvCommentCnt, tvLikeCnt,
			tvNoCommentTip, tvPoiTitle, tvUrl, tvReadCnt, tvPoi;
	private ImageView ivPic, ivUserFavorite;
	private View llPoi, vPoiTag, vComment, vBottomComment;
	// True when the intent action is ACTION.ASIDE.PUSH. Home, back and a right fling then open
	// SplashActivity instead of returning a result, whenever ExitApplication reports the app is
	// not running.
	private boolean isPush = false;
	private com.dravivex.aside.entity.Thread thread;
	// threadId identifies the thread in every request. dw is the display width in pixels, used as
	// the header image width and to map taps on it.
	private int threadId, dw;
	// Set when only an id was passed, so the first successful getThreadInfo builds the header and
	// adapter instead of onCreate.
	private boolean isAddHeaderView = false;
	// Created together with the header. Its count runs one above the number of comments, so a
	// count of 1 means no comments and the shown count is getCount() - 1.
	private CommentAdapter adapter;
	// These stay null until onCreateOptionsMenu runs, which is why initHeader checks menuBlackUser
	// for null before using it.
	private MenuItem menuLikeItem, menuMoreItem, menuUserTimeItem,
			menuUserCanDelete, menuBlackUser, menuSendMsg,
			menuUserCanDeleteFromTopic;
	private ArrayList<ShowShare> shareItems;
	private Map<String, Share> shares;
	// Mirrors the author's blacklist state as reported by the server and chooses the add or remove
	// path in setBlackUser.
	private boolean isBlackUser = false;
	// Progress dialog shown while a comment is being sent; onSendSuccess and onSendFailure close
	// it.
	private ProgressDialog dialog;
	// Share popup, built on the first share tap and reused afterwards.
	private PopupWindow popupWindow;
	// Read from Preferences in onCreate and sent with each comment as "lon,lat".
	private double lat, lon;
	// Comment paging state. A currentPage of 0 selects the first-page load mode, and a totalPage
	// of 0 means nothing has been paged yet. getThreadInfo resets it, and each comments response
	// fills it.
	Page<Comment> page = new Page<Comment>();
	private View mEmojiFrameLayout, btnSend;
	private TweetEdit mLimitEditText;
	private EmojiEditText mEditText;
	// Whether commenting is allowed, and the message to show when it isn't; isSpeak() copies both
	// from Preferences.
	private boolean isSpeak = true;
	private String isSpeakMsg = "";

	// hideLoading closes the loading dialog only when both flags are true. imageLoadEnd is set at
	// once when the thread has no mid image.
	private boolean commentLoadEnd = false;
	private boolean imageLoadEnd = false;
	// Returned to the calling screen as is_like when this screen closes.
	private boolean isLike = false;
	private GestureDetector mGestureDetector;

	// Counts comment-load failures since the last success. Only the first failure triggers an
	// automatic retry.
	int retry = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		setTitle("正文");

		getActionBar().setDisplayHomeAsUpEnabled(true);
		ExitApplication.getInstance().addActivity(this);
		// Fed by dispatchTouchEvent, so flings are seen anywhere on the screen, not only on one
		// view.
		mGestureDetector = new GestureDetector(context, this);
		DeviceUtil deviceUtil = new DeviceUtil(context);
		dw = deviceUtil.getDisplayWidth();
		// Closed later by hideLoading, by a removed thread in getThreadInfo, or by a thread-info
		// failure.
		loadingDialog.show();

		// Double.parseDouble throws if the stored value is null or not a number.
		lat = Double.parseDouble(Preferences.getLat());
		lon = Double.parseDouble(Preferences.getLon());

		listView = (PullToRefreshListView) findViewById(R.id.lv_comment);
		// Blank labels leave only the ptr_down drawable as pull feedback.
		listView.getLoadingLayoutProxy().setPullLabel("");
		listView.getLoadingLayoutProxy().setRefreshingLabel("");
		listView.getLoadingLayoutProxy().setReleaseLabel("");
		listView.getLoadingLayoutProxy().setLoadingDrawable(
				getResources().getDrawable(R.drawable.ptr_down));
		listView.getRefreshableView().addFooterView(footer);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 当不滚动时
					// When scrolling stops with the last row visible, the next page is requested
					// while page.hasMore() holds. getThreadComments drops the call if a load is
					// already running.
					if ((view.getLastVisiblePosition() == view.getCount() - 1)) {
						if (page.hasMore()) {
							getThreadComments();
						}
					}
					break;
				default:
					break;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-to-refresh reloads the thread first; its success then reloads the comments
				// from page one.
				getThreadInfo();
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A count above 1 means at least one comment is present. Subtracting 3 turns the
				// list position into an adapter index by skipping the rows ahead of the adapter's
				// items. The reply editor's result comes back to onActivityResult with request
				// code 10.
				if (adapter.getCount() > 1) {
					Intent intent = new Intent(context, ReplyEditActivity.class);
					intent.putExtra("comment",
							adapter.getItem(position - 3));
					context.startActivityForResult(intent, 10);
				}
			}
		});

		btnSend = findViewById(R.id.btn_send);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When commenting is disabled, the stored message is shown and nothing is sent.
				if (!isSpeak) {
					Toast.makeText(DetailActivity.this, isSpeakMsg,
							Toast.LENGTH_LONG).show();
				} else {
					// This cleaned copy is only used to validate the input; postComment sends the
					// unmodified text.
					String status = mLimitEditText.getText().toString()
							.replace("\n", "").trim();
					if (status.length() == 0) {
						showToast(getString(R.string.send_msg_no_content));
					} else {
						// For example, a charCount of 150 gives an overtop of 10, and the toast
						// reports the excess. At 140 or fewer the comment is posted.
						float overtop = Utility.charCount(status) - 140;
						if (overtop > 0) {
							showToast(MessageFormat.format(
									getString(R.string.overtop_edit_limited),
									overtop));
						} else {
							postComment();
						}
					}
				}
			}
		});

		final TextView tvLimitTextView = (TextView) findViewById(R.id.tv_text_limit);
		mEditText = (EmojiEditText) findViewById(R.id.send_comment);
		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the field closes the emoji panel and shows the character counter.
				mEmojiFrameLayout.setVisibility(View.GONE);
				tvLimitTextView.setVisibility(View.VISIBLE);
			}
		});

		// TweetEdit ties the edit text to the counter view. Its 140 limit matches the check in the
		// send handler.
		mLimitEditText = new TweetEdit(mEditText, tvLimitTextView);
		mLimitEditText.setMax_tweet_length(140);

		mEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEmojiFrameLayout.setVisibility(View.GONE);
			}
		});

		findViewById(R.id.btn_emoji).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				faceShow();
			}
		});

		mEmojiFrameLayout = findViewById(R.id.emoji_frame);
		mEmojiFrameLayout.setVisibility(View.GONE);

		Bundle extras = getIntent().getExtras();
		// Only this exact action string marks the screen as opened from a push.
		if ("ACTION.ASIDE.PUSH".equals(getIntent().getAction())) {
			isPush = true;
		} else {
			isPush = false;
		}
		// A serialized thread lets the header be built at once. A null value closes the screen
		// before any request is made.
		if (extras.containsKey("thread")) {
			this.thread = (com.dravivex.aside.entity.Thread) extras
					.getSerializable("thread");
			if (thread == null) {
				// 没有数据
				finish();
				return;
			}
			this.threadId = thread.getId();
			initHeader();
			this.adapter = new CommentAdapter(context);
			listView.setAdapter(adapter);
		} else {
			isAddHeaderView = true;
			// getInt returns 0 when the key is absent.
			this.threadId = extras.getInt("threadId");
		}
		// Places the emoji keyboard into the hidden emoji_frame, ready for faceShow.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.emoji_frame,
						EmojiFragment.newInstance(false))
				.commit();
		// Reread on each creation, so a changed permission applies the next time the screen opens.
		isSpeak();
	}

	private void hideLoading() {
		// The non-short-circuit & gives the same result as && here, because both operands are
		// plain fields.
		if (commentLoadEnd & imageLoadEnd) {
			loadingDialog.dismiss();
		}
	}

	private void isSpeak() {
		isSpeak = Preferences.isAlowComment();
		isSpeakMsg = Preferences.getNoAlowCommentMsg();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// shows the emoji panel once the soft keyboard has been hidden
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				mEmojiFrameLayout.setVisibility(View.VISIBLE);
			}
			super.handleMessage(msg);
		}
	};

	// Opening the panel first hides the soft keyboard, then posts message 0 after 500 ms. mHandler
	// turns that message into showing the panel, so the keyboard has time to close first. Tapping
	// again while the panel is shown just hides it.
	private void faceShow() {
		if (mEmojiFrameLayout.getVisibility() == View.GONE) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// 隐藏软键盘
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			mHandler.sendEmptyMessageDelayed(0, 500);
		} else {
			mEmojiFrameLayout.setVisibility(View.GONE);
		}
	}

	// Inflates the header, binds the field views and fills them from thread, which must already be
	// set. Each call adds one more header view to the list, so getThreadInfo clears
	// isAddHeaderView before calling it.
	private void initHeader() {
		View header = LayoutInflater.from(context).inflate(
				R.layout.activity_detail_header, null);
		ivPic = (ImageView) header.findViewById(R.id.iv_pic);
		ivUserFavorite = (ImageView) header.findViewById(R.id.iv_favorited_1);
		tvContent = (TextView) header.findViewById(R.id.tv_content);
		tvDistance = (TextView) header.findViewById(R.id.tv_distance);
		tvCommentCnt = (TextView) header.findViewById(R.id.tv_comment_cnt);
		tvLikeCnt = (TextView) header.findViewById(R.id.tv_like_count);
		tvReadCnt = (TextView) header.findViewById(R.id.tv_read_count);
		tvNoCommentTip = (TextView) header
				.findViewById(R.id.tv_no_comment_tip);
		tvPoiTitle = (TextView) header.findViewById(R.id.tv_poi_title);
		llPoi = header.findViewById(R.id.ll_poi);
		vPoiTag = header.findViewById(R.id.v_poi_tag);
		tvPoi = (TextView) header.findViewById(R.id.tv_poi);
		tvUrl = (TextView) header.findViewById(R.id.tv_url);
		View llUserInfo = header.findViewById(R.id.ll_user_info);
		View vNoTxtEmpty = header.findViewById(R.id.v_no_txt_empty);
		LinearLayout llTags = (LinearLayout) header.findViewById(R.id.ll_tags);
		vComment = header.findViewById(R.id.ll_comment);
		// Taken from the activity layout, not the header, because the comment input bar sits below
		// the list.
		vBottomComment = findViewById(R.id.ll_bottom_comment);
		View vNoUserTag = header.findViewById(R.id.no_user_tag);
		TextView tvUserName = (TextView) header.findViewById(R.id.tv_username);
		CircleImageView ivAvatar = (CircleImageView) header
				.findViewById(R.id.iv_avatar);
		TextView tvTime = (TextView) header.findViewById(R.id.tv_time);
		TextView tvFrom = (TextView) header.findViewById(R.id.tv_from);
		View llFrom = header.findViewById(R.id.ll_from);
		View ivThinExpro = header.findViewById(R.id.iv_thin_expro);
		// The link row stays hidden unless the thread has a detail URL, and tapping it opens that
		// URL in BrowserActivity.
		if (!TextUtils.isEmpty(thread.getDetailUrl())) {
			tvUrl.setVisibility(View.VISIBLE);
			tvUrl.setText(thread.getDetailUrlTitle());
			tvUrl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, BrowserActivity.class);
					intent.setData(Uri.parse(thread.getDetailUrl()));
					context.startActivity(intent);
				}
			});
		}
		// A place opens its timeline by uid; without one the row is hidden.
		if (thread.isExistPOI()) {
			llPoi.setVisibility(View.VISIBLE);
			tvPoiTitle.setText(thread.getPlace().getName());
			llPoi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							PoiTimelineActivity.class);
					intent.putExtra("uid", thread.getPlace().getUid());
					context.startActivity(intent);
				}
			});
		} else {
			llPoi.setVisibility(View.GONE);
		}
		ArrayList<String> tags = thread.getUserTags();
		// Tags are shown only for non-anonymous threads whose user has a name.
		if (null != tags && tags.size() > 0 && !thread.isAnonymous()
				&& !TextUtils.isEmpty(thread.getUser().getUserName())) {
			for (String tag : tags) {
				TextView tv = new TextView(context);
				tv.setBackgroundResource(R.drawable.ic_tag_bg);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				tv.setLayoutParams(params);
				tv.setTextSize(10);
				tv.setGravity(Gravity.CENTER);
				// Tags of six or more characters get 8 px of side padding.
				if (tag.length() >= 6) {
					tv.setPadding(8, 0, 8, 0);
				}
				tv.setTextColor(context.getResources().getColor(
						R.color.count_text_color));
				tv.setText(tag);
				// A 20x10 blank view is added after each tag as spacing.
				View view = new View(context);
				LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
						20, 10);
				view.setLayoutParams(params1);
				llTags.addView(tv);
				llTags.addView(view);
			}
			llTags.setVisibility(View.VISIBLE);
		} else {
			llTags.setVisibility(View.GONE);
		}

		if (thread.isAnonymous()) {
			vNoUserTag.setVisibility(View.VISIBLE);
		} else {
			vNoUserTag.setVisibility(View.GONE);
		}
		UserInfo userInfo = thread.getUser();
		if (null != userInfo && !TextUtils.isEmpty(userInfo.getUserName())) {
			tvUserName.setText(userInfo.getUserName());
			if (TextUtils.isEmpty(userInfo.getUserAvatar())) {
				ivAvatar.setImageResource(R.drawable.ic_avatar_def2);
			} else {
				ImageLoader.getInstance().displayImage(
						userInfo.getUserAvatar(), ivAvatar);
			}
			tvUserName.setVisibility(View.VISIBLE);
			ivAvatar.setVisibility(View.VISIBLE);
		} else {
			tvUserName.setVisibility(View.GONE);
			ivAvatar.setVisibility(View.GONE);
		}
		// Unlike the user-info row below, the avatar click checks only isMe and the user id, not
		// anonymity.
		ivAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userId = thread.getUser().getUserId();
				if (!thread.isMe() && !TextUtils.isEmpty(userId)) {
					Intent intent = new Intent(context,
							UserTimelineActivity.class);
					intent.putExtra("userId", userId);
					startActivity(intent);
				}
			}
		});

		llUserInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userId = thread.getUser().getUserId();
				if (!thread.isMe() && !TextUtils.isEmpty(userId)
						&& !thread.isAnonymous()) {
					Intent intent = new Intent(context,
							UserTimelineActivity.class);
					intent.putExtra("userId", userId);
					startActivity(intent);
				}
			}
		});

		// The refer type sets both the layout and the click target. Type 15 shows vPoiTag with no
		// left margin and opens PoiTimelineActivity with referId as uid. Types 11, 14 and 16 hide
		// the tag, set a 10 px margin and open TopicTimelineActivity, UserTimelineActivity or
		// TruthActivity. Any other type shows the row without a click action.
		final Refer refer = thread.getRefer();
		if (null != refer && !TextUtils.isEmpty(refer.getReferTitle())) {
			llFrom.setVisibility(View.VISIBLE);
			tvFrom.setText(refer.getReferTitle());
			tvPoi.setText(refer.getReferName());
			if (!TextUtils.isEmpty(refer.getReferId())) {
				ivThinExpro.setVisibility(View.VISIBLE);
				if (refer.getReferType() == 15) {
					vPoiTag.setVisibility(View.VISIBLE);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvPoi
							.getLayoutParams();
					params.leftMargin = 0;
					tvPoi.setLayoutParams(params);
					llFrom.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,
									PoiTimelineActivity.class);
							intent.putExtra("uid", refer.getReferId());
							context.startActivity(intent);
						}
					});
				} else if (refer.getReferType() == 11) {
					vPoiTag.setVisibility(View.GONE);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvPoi
							.getLayoutParams();
					params.leftMargin = 10;
					tvPoi.setLayoutParams(params);
					llFrom.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,
									TopicTimelineActivity.class);
							intent.putExtra("topicId",
									Integer.valueOf(refer.getReferId()));
							context.startActivity(intent);
						}
					});
				} else if (refer.getReferType() == 14) {
					vPoiTag.setVisibility(View.GONE);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvPoi
							.getLayoutParams();
					params.leftMargin = 10;
					tvPoi.setLayoutParams(params);
					llFrom.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!TextUtils.isEmpty(refer.getReferId())) {
								Intent intent = new Intent(context,
										UserTimelineActivity.class);
								intent.putExtra("userId", refer.getReferId());
								context.startActivity(intent);
							}
						}
					});
				} else if (refer.getReferType() == 16) {
					vPoiTag.setVisibility(View.GONE);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvPoi
							.getLayoutParams();
					params.leftMargin = 10;
					tvPoi.setLayoutParams(params);
					llFrom.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,
									TruthActivity.class);
							context.startActivity(intent);
						}
					});
				}
			} else {
				// Without a referId, only type 16 gets the arrow and a click target; other types
				// show plain text.
				ivThinExpro.setVisibility(View.GONE);
				if (refer.getReferType() == 16) {
					ivThinExpro.setVisibility(View.VISIBLE);
					vPoiTag.setVisibility(View.GONE);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvPoi
							.getLayoutParams();
					params.leftMargin = 10;
					tvPoi.setLayoutParams(params);
					llFrom.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,
									TruthActivity.class);
							context.startActivity(intent);
						}
					});
				}
			}
		} else {
			llFrom.setVisibility(View.GONE);
		}
		ivPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(thread.getImgOriginalUrl())) {
					Intent intent = new Intent(context, ZoomActivity.class);
					intent.putExtra("PhotoUrl", thread.getImgOriginalUrl());
					startActivity(intent);
				}
			}
		});
		// Handles the tap itself on ACTION_UP and returns true, so it consumes every touch on the
		// picture. With an image list, the tapped cell opens the gallery at that index. Without
		// one, it falls back to ZoomActivity with the original URL.
		ivPic.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					double x = event.getX();
					double y = event.getY();
					ArrayList<Image> imgs = thread.getImgs();
					if (null != imgs && imgs.size() > 0) {
						int imgH = thread.getImageHeight();
						int imgW = thread.getImageWidth();
						int width = dw;
						// Scales the image height to the screen width. For example, a 600x400
						// image on a 1080 px screen gives a height of 720.
						int height = (int) ((imgH * 1.0 / imgW) * dw);
						int position = getPosition(x, y, width, height,
								imgs.size());
						Intent intent = new Intent(context,
								GalleryActivity.class);
						intent.putExtra("image_list", imgs);
						intent.putExtra("position", position);
						startActivity(intent);
					} else {
						if (!TextUtils.isEmpty(thread.getImgOriginalUrl())) {
							Intent intent = new Intent(context,
									ZoomActivity.class);
							intent.putExtra("PhotoUrl",
									thread.getImgOriginalUrl());
							startActivity(intent);
						}
					}
				}
				return true;
			}
		});
		// A favorite avatar hides the blacklist item. The null checks cover the case where this
		// runs from onCreate before the menu exists.
		if (!TextUtils.isEmpty(thread.getFavUserAvatar())) {
			ImageLoader.getInstance().displayImage(
					thread.getFavUserAvatar(), ivUserFavorite);
			ivUserFavorite.setVisibility(View.VISIBLE);
			if (menuBlackUser != null) {
				menuBlackUser.setVisible(false);
			}
		} else {
			ivUserFavorite.setVisibility(View.GONE);
			if (menuBlackUser != null) {
				menuBlackUser.setVisible(true);
			}
		}
		if (!TextUtils.isEmpty(thread.getImgMidUrl())) {
			ImageLoader.getInstance().displayImage(thread.getImgMidUrl(),
					ivPic, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) ivPic
									.getLayoutParams();
							lp.width = dw;
							// A placeholder 200 px high holds the space until the bitmap arrives.
							lp.height = 200;
							ivPic.setLayoutParams(lp);
							ivPic.setImageResource(R.drawable.default_bg);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							// Every end state sets imageLoadEnd, so a failed or cancelled image
							// still lets the loading dialog close.
							imageLoadEnd = true;
							hideLoading();
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							imageLoadEnd = true;
							hideLoading();
							LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) ivPic
									.getLayoutParams();
							lp.width = dw;
							// Keeps the bitmap's aspect ratio at full width. For example, an
							// 800x600 bitmap with dw 1080 gets a height of 810.
							lp.height = (int) ((loadedImage.getHeight() * 1.0 / loadedImage
									.getWidth()) * lp.width);
							ivPic.setLayoutParams(lp);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							imageLoadEnd = true;
							hideLoading();
						}
					});
			ivPic.setVisibility(View.VISIBLE);
			// With a picture, empty text swaps tvContent for the vNoTxtEmpty view.
			tvContent.setMinLines(1);
			if (TextUtils.isEmpty(thread.getContent())) {
				vNoTxtEmpty.setVisibility(View.VISIBLE);
				tvContent.setVisibility(View.GONE);
			} else {
				vNoTxtEmpty.setVisibility(View.GONE);
				tvContent.setVisibility(View.VISIBLE);
			}
		} else {
			// With no image, the image side counts as done at once. INVISIBLE keeps the view's
			// layout space.
			imageLoadEnd = true;
			ivPic.setVisibility(View.INVISIBLE);
		}
		// Makes links inside the content text clickable.
		tvContent.setMovementMethod(LinkMovementMethod.getInstance());
		tvTime.setText(Utility.getRelativeDate(context, thread.getDate()));
		tvDistance.setText(thread.getDistance());
		tvCommentCnt.setText(thread.getCommentCount() + "");
		tvLikeCnt.setText(thread.getLikeCount() + "");
		tvReadCnt.setText(thread.getReadCount() + "");

		// The header is added here; the caller sets the adapter afterwards.
		listView.getRefreshableView().addHeaderView(header);

		listView.setVisibility(View.VISIBLE);
		// A removed thread shows its text in red and hides both comment entry areas.
		if (thread.isRemove()) {
			tvContent.setTextColor(context.getResources().getColor(R.color.red));
			vComment.setVisibility(View.INVISIBLE);
			vBottomComment.setVisibility(View.INVISIBLE);
		}
		tvContent.setText(thread.getContent());
	}

	// Maps a tap to an image index on a grid three columns wide (split = width / 3). Up to three
	// images form one row, four form two rows of two, and five or six form two rows of three. A
	// tap exactly on a border, or on a cell with no image, leaves -1. For example, width 1080 and
	// x 500 give temp 1.39, which is index 1 when there are two or three images.
	private int getPosition(double x, double y, int width, int height, int cnt) {

		int position = -1;
		if (cnt <= 3) {
			int split = width / 3;
			double temp = x / split;// 比例
			if (temp < 1) {
				position = 0;
			}
			if (1 < temp && temp < 2 && cnt >= 2) {
				position = 1;

			}
			if (temp > 2 && cnt == 3) {
				position = 2;

			}
		}
		// Four images use only the first two columns, so tempx above 2 returns -1. For example,
		// height 720 and y 500 give tempy 1.39, and x 200 gives tempx 0.56, so the index is 2.
		if (cnt == 4) {
			int splitx = width / 3;
			int splity = height / 2;
			double tempx = x / splitx;// 比例
			double tempy = y / splity;// 比例
			if (tempy < 1) {
				if (tempx < 1) {
					position = 0;
				}
				if (1 < tempx && tempx < 2) {
					position = 1;

				}
			}
			if (tempy > 1) {
				if (tempx < 1) {
					position = 2;
				}
				if (1 < tempx && tempx < 2) {
					position = 3;
				}

			}
		}

		// Two rows of three. Index 5 is returned only when there are exactly six images, so the
		// sixth cell of a five-image grid returns -1.
		if (cnt > 4) {
			int splitx = width / 3;
			int splity = height / 2;
			double tempx = x / splitx;// 比例
			double tempy = y / splity;// 比例
			if (tempy < 1) {
				if (tempx < 1) {
					position = 0;
				}
				if (1 < tempx && tempx < 2) {
					position = 1;

				}
				if (tempx > 2) {
					position = 2;
				}
			}
			if (tempy > 1) {
				if (tempx < 1) {
					position = 3;
				}
				if (1 < tempx && tempx < 2) {
					position = 4;
				}
				if (tempx > 2 && cnt == 6) {
					position = 5;
				}
			}
		}
		return position;

	}

	private void onSendBegin() {
		// Cancelable, so the user can close the dialog while the request continues.
		dialog = ProgressDialog.show(context, "", getString(R.string.sending),
				true);
		if (dialog != null)
			dialog.setCancelable(true);
	}

	private void onSendSuccess() {
		if (dialog != null)
			dialog.dismiss();
		// After either outcome the input area collapses: the emoji panel closes if it is shown,
		// otherwise the keyboard hides.
		if (mEmojiFrameLayout.getVisibility() == View.VISIBLE) {
			mEmojiFrameLayout.setVisibility(View.GONE);
		} else {
			Utility.hideKeybord(context);
		}
	}

	private void onSendFailure() {
		if (dialog != null) {
			// The message is set just before the dismiss that follows.
			dialog.setMessage(getString(R.string.canot_send_msg));
			dialog.dismiss();
		}
		if (mEmojiFrameLayout.getVisibility() == View.VISIBLE) {
			mEmojiFrameLayout.setVisibility(View.GONE);
		} else {
			Utility.hideKeybord(context);
		}
	}

	private void postComment() {
		String content = mEditText.getText().toString();
		// Only empty raw text is rejected here, because the send handler has already checked
		// permission and length.
		if (TextUtils.isEmpty(content)) {
			showToastCenter(getString(R.string.send_msg_no_content));
		} else {
			// Disabled until a callback fires, so repeated taps can't post duplicates. Both
			// callbacks enable it again.
			btnSend.setEnabled(false);
			onSendBegin();
			HttpRequestHelper.getInstance(context).postThreadComment(threadId,
					content, lon + "," + lat, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							btnSend.setEnabled(true);
							onSendSuccess();
							try {
								com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(
										getJsonObject(responseBody));
								if (msg.isResult()) {
									JSONObject obj = msg.getData();
									Comment comment = new Comment(obj);
									// The new comment is appended only when the last loaded page
									// is the final page, or nothing has been paged yet. Otherwise
									// it would land ahead of pages not yet loaded. Setting
									// totalPage to 1 keeps later posts appending.
									if (page.getTotalPage() == page
											.getCurrentPage()
											|| page.getTotalPage() == 0) {
										// only show last page
										if (page.getTotalPage() == 0) {
											// The first comment on an empty thread gets the same
											// "all" tag that getThreadComments puts on the first
											// item of a page.
											comment.setShowAllTag(true);
										}
										adapter.addOneComment(comment);
										page.setTotalPage(1);
										listView
												.getRefreshableView()
												.setSelection(adapter.getCount() - 1);
									}
									showToastCenter(msg.getMsg());
									mEditText.setText("");
									// For example, an adapter count of 6 shows 5 comments.
									tvCommentCnt.setText((adapter.getCount() - 1) + "");
									tvNoCommentTip.setVisibility(View.GONE);
								} else {
									showToastCenter(msg.getMsg());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							error.printStackTrace();
							Utility.sendErrorToSentry(context, error);
							onSendFailure();
							loadingDialog.dismiss();
							btnSend.setEnabled(true);
						}
					});
		}
	}

	private void getThreadComments() {
		// Returns at once while a load is in progress, so scroll and refresh can't start
		// overlapping requests. Both callbacks clear isLoading again.
		if (isLoading) {
			return;
		}
		// The first page uses loadStart(false), and later pages use loadStart(true).
		if (page.getCurrentPage() == 0) {
			loadStart(false);
		} else {
			loadStart(true);
		}
		HttpRequestHelper.getInstance(context).getThreadComments(threadId,
				page, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// A success resets the retry counter and ends every loading indicator
						// before the body is parsed.
						retry = 0;
						isLoading = false;
						footer.setVisibility(View.GONE);
						commentLoadEnd = true;
						listView.onRefreshComplete();
						hideLoading();
						try {
							com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(
									getJsonObject(responseBody));
							if (msg.isResult()) {
								// Takes the paging data and the comment list from the response.
								page.initPage(Comment.getPage(msg.getData()));
								// On a refresh, the thread's hot comments come first, the first of
								// them tagged hot. The first page comment follows with the "all"
								// tag. Other pages are appended.
								if (page.isRefresh()) {
									if (thread.getComments() != null
											&& thread.getComments().size() > 0) {
										thread.getComments().get(0)
												.setShowHotTag(true);
										adapter.refresh(thread.getComments());
										if (page.getList().size() > 0) {
											page.getList().get(0)
													.setShowAllTag(true);
										}
										adapter.loadMore(page.getList());
									} else {
										if (page.getList().size() > 0) {
											page.getList().get(0)
													.setShowAllTag(true);
										}
										adapter.refresh(page.getList());
									}
								} else {
									adapter.loadMore(page.getList());
								}
								// A count of 1 means the adapter holds no comments, so the empty
								// tip is shown.
								if (adapter.getCount() == 1) {
									tvNoCommentTip.setVisibility(View.VISIBLE);
								} else {
									tvNoCommentTip.setVisibility(View.GONE);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Utility.sendErrorToSentry(context, error);
						// The first failure retries once at once. retry is raised after the call
						// returns, which is before the asynchronous result arrives.
						if (retry == 0) {
							isLoading = false;
							getThreadComments();
							retry++;
						} else {
							// A second failure ends every loading state without showing comments.
							Utility.hideKeybord(context);
							isLoading = false;
							footer.setVisibility(View.GONE);
							commentLoadEnd = true;
							listView.onRefreshComplete();
							hideLoading();
						}
					}
				});
	}

	private void getThreadInfo() {
		// Resets paging so that the comment load it triggers starts again from the first page.
		page.initPage();
		HttpRequestHelper.getInstance(context).getThreadInfo(threadId,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(
									getJsonObject(responseBody));
							if (msg.isResult()) {
								thread = new com.dravivex.aside.entity.Thread(
										msg.getData());
								// A thread opened by id alone has no header until the first
								// response arrives, removed or not. Clearing the flag keeps a
								// later pull-to-refresh from adding a second header and adapter.
								if (isAddHeaderView) {
									isAddHeaderView = false;
									initHeader();
									adapter = new CommentAdapter(context);
									listView.setAdapter(adapter);
								}
								// The removed path hides the picture and the like and more items,
								// then dismisses the loading dialog directly because comments are
								// not fetched. These menu items are used without null checks,
								// which relies on this running after onCreateOptionsMenu.
								if (thread.isRemove()) {
									ivPic.setVisibility(View.GONE);
									menuMoreItem.setVisible(false);
									tvContent.setText(thread.getContent());
									tvContent.setTextColor(context
											.getResources().getColor(
													R.color.red));
									vComment.setVisibility(View.INVISIBLE);
									vBottomComment.setVisibility(View.INVISIBLE);
									menuLikeItem.setVisible(false);
									thread.setImgUrl("");
									loadingDialog.dismiss();
									tvContent.setVisibility(View.VISIBLE);
								} else {
									// Same URL and place handling as initHeader, applied to the
									// freshly loaded thread.
									if (!TextUtils.isEmpty(thread
											.getDetailUrl())) {
										tvUrl.setVisibility(View.VISIBLE);
										tvUrl.setText(thread
												.getDetailUrlTitle());
										tvUrl.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(
														context,
														BrowserActivity.class);
												intent.setData(Uri
														.parse(thread
																.getDetailUrl()));
												context.startActivity(intent);
											}
										});
									}
									if (thread.isExistPOI()) {
										llPoi.setVisibility(View.VISIBLE);
										tvPoiTitle.setText(thread.getPlace()
												.getName());
										llPoi.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(
														context,
														PoiTimelineActivity.class);
												intent.putExtra(
														"uid",
														thread.getPlace()
																.getUid());
												context.startActivity(intent);
											}
										});
									} else {
										llPoi.setVisibility(View.GONE);
									}
									tvCommentCnt.setText(thread
											.getCommentCount() + "");
									tvLikeCnt.setText(thread.getLikeCount()
											+ "");
									tvReadCnt.setText(thread.getReadCount()
											+ "");
									tvDistance.setText(thread.getDistance());
									// The like icon reflects the server state.
									if (thread.isLike()) {
										menuLikeItem
												.setIcon(R.drawable.ic_uped_64);
									} else {
										menuLikeItem
												.setIcon(R.drawable.ic_up_64);
									}
									if (thread.isAllowViewUserInfo()) {
										menuUserTimeItem.setVisible(true);
									} else {
										menuUserTimeItem.setVisible(false);
									}

									if (thread.isUserCandelete()) {
										menuUserCanDelete.setVisible(true);
									} else {
										menuUserCanDelete.setVisible(false);
									}
									// setBlackUserMenu runs last and can override the visibility
									// of menuUserTimeItem set just above.
									setBlackUserMenu(thread);
									// Comments load only after the thread, because a refresh
									// merges the hot comments from thread.getComments().
									getThreadComments();
								}

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						error.printStackTrace();
						Utility.sendErrorToSentry(context, error);
						// A failure closes the loading dialog and the pull indicator, and shows a
						// network error.
						loadingDialog.dismiss();
						showToast(getString(R.string.network_error));
						listView.onRefreshComplete();
					}

					@Override
					protected void handleMessage(Message m) {
						super.handleMessage(m);
					}

				});
	}

	// Later checks override earlier ones. The user's own threads and anonymous threads hide all
	// user actions, and a favorite avatar hides the blacklist item. isBlackUser is true when
	// this user is already blacklisted, which sends setBlackUser down the removal path.
	private void setBlackUserMenu(com.dravivex.aside.entity.Thread thread) {
		// Starts from a visible state; each later check can only hide items or change the title.
		menuUserTimeItem.setVisible(thread.isAllowViewUserInfo());
		menuBlackUser.setVisible(true);
		menuSendMsg.setVisible(true);
		if (thread.isBlackUserForMe()) {
			menuBlackUser.setTitle("解除拉黑");
			menuSendMsg.setVisible(false);
			isBlackUser = true;
		} else {
			menuBlackUser.setTitle("拉黑此人");
			menuSendMsg.setVisible(true);
			isBlackUser = false;
		}
		if (thread.isMe()) {
			menuUserTimeItem.setVisible(false);
			menuBlackUser.setVisible(false);
			menuSendMsg.setVisible(false);
		}
		if (thread.isAnonymous()) {
			menuBlackUser.setVisible(false);
			menuSendMsg.setVisible(false);
			menuUserTimeItem.setVisible(false);
		}

		if (!TextUtils.isEmpty(thread.getFavUserAvatar())) {
			menuBlackUser.setVisible(false);
		}
		// Removal from a topic is decided separately from the other user actions.
		if (thread.isTopicOwnerCanRemoveThread()) {
			menuUserCanDeleteFromTopic.setVisible(true);
		} else {
			menuUserCanDeleteFromTopic.setVisible(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Runs after onCreate has set up the views. When a thread came with the intent, its menu
		// state is applied at once.
		getMenuInflater().inflate(R.menu.detail, menu);
		menuLikeItem = menu.findItem(R.id.action_menu_like);
		menuMoreItem = menu.findItem(R.id.action_menu_more);
		menuUserTimeItem = menu.findItem(R.id.action_menu_user_share);
		menuUserCanDelete = menu.findItem(R.id.action_menu_user_can_delete);
		menuBlackUser = menu.findItem(R.id.action_add_blackuser);
		menuSendMsg = menu.findItem(R.id.action_send_message);
		menuUserCanDeleteFromTopic = menu
				.findItem(R.id.action_menu_user_can_delete_from_topic);
		if (thread != null) {
			if (thread.isLike()) {
				menuLikeItem.setIcon(R.drawable.ic_uped_64);
			} else {
				menuLikeItem.setIcon(R.drawable.ic_up_64);
			}
			if (thread.isUserCandelete()) {
				menuUserCanDelete.setVisible(true);
			} else {
				menuUserCanDelete.setVisible(false);
			}
			setBlackUserMenu(thread);
		}
		// Every run of this method starts a thread-info request, which then loads the comments.
		getThreadInfo();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home leads to the splash screen when a push opened this screen and the app isn't
			// running. Otherwise it returns is_like to the caller. In both cases the memory cache
			// is cleared and pending requests are cancelled before finishing.
			if (isPush && !ExitApplication.getInstance().isRunning()) {
				Intent intent = new Intent(this, SplashActivity.class);
				startActivity(intent);

			} else {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("is_like", isLike);
				setResult(RESULT_OK, resultIntent);
			}
			ImageLoader.getInstance().clearMemoryCache();
			HttpRequestHelper.getInstance(context).cancelAllRequests();
			finish();
			break;
		case R.id.action_menu_like:
			// The like is optimistic: icon, count and flag change before the request, and its
			// response is ignored. A second tap does nothing because thread.isLike() is now true.
			if (null != thread && !thread.isLike()) {
				item.setIcon(R.drawable.ic_uped_64);
				tvLikeCnt.setText((thread.getLikeCount() + 1) + "");
				isLike = true;
				thread.setLike(true);
				HttpRequestHelper.getInstance(context).doLikeThread(
						thread.getId(), new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers,
									byte[] responseBody) {
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers,
									byte[] responseBody,
									Throwable error) {
							}
						});
			}
			break;
		case R.id.action_menu_user_share:
			String userId = thread.getUser().getUserId();
			if (!thread.isMe() && !TextUtils.isEmpty(userId)) {
				Intent intent = new Intent(context, UserTimelineActivity.class);
				intent.putExtra("userId", userId);
				startActivity(intent);
			}
			break;
		case R.id.action_send_message:
			// A global switch decides whether private messages need login. Without login, the user
			// is sent to LoginActivity instead.
			boolean privateMsgRequestLogin = GlobalSwitch.getGlobalSwitch(
					context).isPrivateMessageRequireLogin();
			if (privateMsgRequestLogin) {
				if (Preferences.isLogin()) {
					Intent in = new Intent(context,
							PrivateMessageActivity.class);
					in.putExtra("id", thread.getUser().getUserId());
					startActivity(in);
				} else {
					startActivity(new Intent(context, LoginActivity.class));
				}
			} else {
				Intent in = new Intent(context, PrivateMessageActivity.class);
				in.putExtra("id", thread.getUser().getUserId());
				startActivity(in);
			}
			break;
		case R.id.action_menu_user_can_delete_from_topic:
			// After confirmation, asks the server to remove the thread from its topic. A true
			// result closes the screen with result code 200.
			Utility.createConfrmDialog(context, "确定要从话题里移出这条发言吗？",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							HttpRequestHelper
									.getInstance(context)
									.deleteThreadFromTopic(
											thread.getTopicId(),
											threadId,
											new AsyncHttpResponseHandler() {
												@Override
												public void onSuccess(
														int statusCode,
														Header[] headers,
														byte[] responseBody) {
													try {
														com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(
																getJsonObject(responseBody));
														if (msg.isResult()) {
															showToast(msg
																	.getMsg());
															// Result code 200 tells the calling screen the
															// thread is gone from the topic.
															setResult(200);
															finish();

														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}

												@Override
												public void onFailure(
														int statusCode,
														Header[] headers,
														byte[] responseBody,
														Throwable error) {
													try {
														com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(
																getJsonObject(responseBody));
														showToast(msg.getMsg());
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											});

						}
					}).show();
			break;
		case R.id.action_menu_user_can_delete:
			Utility.createConfrmDialog(context, "确定要删除这条发言吗？",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							HttpRequestHelper.getInstance(context)
									.deleteThread(threadId,
											new AsyncHttpResponseHandler() {
												@Override
												public void onSuccess(
														int statusCode,
														Header[] headers,
														byte[] responseBody) {
													try {
														com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(
																getJsonObject(responseBody));
														if (msg.isResult()) {
															showToast(msg
																	.getMsg());
															// Result code 200 tells the calling screen the
															// thread was deleted.
															setResult(200);
															finish();

														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}

												@Override
												public void onFailure(
														int statusCode,
														Header[] headers,
														byte[] responseBody,
														Throwable error) {
													try {
														com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(
																getJsonObject(responseBody));
														showToast(msg.getMsg());
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											});

						}
					}).show();
			break;
		case R.id.action_share:
			// The popup and the share data are built on the first tap from the thread as it was at
			// that moment, and reused afterwards.
			if (popupWindow == null) {
				shareItems = ShareUtil.getShowShareItem(context);
				popupWindow = ShareUtil.doShare(context,
						shareItemClickListener, shareItems);
				shares = ShareUtil.getThreadShareInfo(context, thread);
			}
			// The popup opens only when share data could be built for the thread.
			if (null != shares) {
				popupWindow.showAtLocation(getWindow().getDecorView(),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			break;
		case R.id.action_menu_report:
			Intent intent = new Intent(context, ThreadReportActivity.class);
			intent.putExtra("id", threadId);
			startActivity(intent);
			break;
		case R.id.action_add_blackuser:
			// A global switch decides whether blacklisting needs login; without login,
			// LoginActivity opens instead.
			boolean requestLogin = GlobalSwitch.getGlobalSwitch(context)
					.isUserBlacklistRequireLogin();
			if (requestLogin) {
				if (Preferences.isLogin()) {
					setBlackUser();
				} else {
					startActivity(new Intent(context, LoginActivity.class));
				}
			} else {
				setBlackUser();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	// When isBlackUser is false, blacklisting needs confirmation. Removal is sent at once. The
	// title and flag change only after a successful server result.
	private void setBlackUser() {
		if (!isBlackUser) {
			new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage("你确定要把此人拉黑？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									HttpRequestHelper
											.getInstance(context)
											.addBlackUser(
													thread.getUser()
															.getUserId(),
													new AsyncHttpResponseHandler() {
														@Override
														public void onSuccess(
																int statusCode,
																Header[] headers,
																byte[] responseBody) {
															try {
																com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(
																		getJsonObject(responseBody));
																if (msg.isResult()) {
																	showToast(msg
																			.getMsg());
																	menuBlackUser
																			.setTitle("解除拉黑");
																	isBlackUser = true;
																}
															} catch (Exception e) {
																e.printStackTrace();
															}
														}

														@Override
														public void onFailure(
																int statusCode,
																Header[] headers,
																byte[] responseBody,
																Throwable error) {
															showToast("拉黑失败，请重试。");
														}
													});
								}
							}

					)
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.show();

		} else if (isBlackUser) {
			HttpRequestHelper.getInstance(this).removeBlackUser(
					thread.getUser().getUserId(),
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							try {
								com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(
										getJsonObject(responseBody));
								if (msg.isResult()) {
									showToast(msg.getMsg());
									menuBlackUser.setTitle("拉黑此人");
									isBlackUser = false;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							showToast("解除黑名单失败，请重试。");
						}
					});
		}
	}

	// listener of share item click
	AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position is used as an index into shareItems, the list the popup was built from.
			ShowShare ss = shareItems.get(position);
			switch (ss.getType()) {
			case ShareUtil.SHARE_WEIXIN:// 微信
				// The same key selects the share data and is reported to shareCount.
				Share share = shares.get("weixin");
				ShareUtil.shareToWechat(context, share.getSubject(),
						share.getBody(), share.getShareLink(),
						share.getImageUrl());
				HttpRequestHelper.getInstance(context).shareCount(
						thread.getId(), "thread", "weixin");
				break;
			case ShareUtil.SHARE_WEIXIN_CIRCLE:// 微信朋友圈
				Share shareF = shares.get("weixintimeline");
				// Moments receives the body as both its title and its text.
				ShareUtil.shareWechatMoments(context, shareF.getBody(),
						shareF.getBody(), shareF.getShareLink(),
						shareF.getImageUrl());
				HttpRequestHelper.getInstance(context).shareCount(
						thread.getId(), "thread", "weixintimeline");
				break;
			case ShareUtil.SHARE_QQ:// QQ
				Share qqShare = shares.get("qq");
				ShareUtil.shareToQQ(context, qqShare.getSubject(),
						qqShare.getBody(), qqShare.getShareLink(),
						qqShare.getImageUrl());
				HttpRequestHelper.getInstance(context).shareCount(
						thread.getId(), "thread", "qq");
				break;
			// The SHARE_RENREN type is sent to shareToQZone with the qzone entry.
			case ShareUtil.SHARE_RENREN:// QQ空间
				Share qZoneShare = shares.get("qzone");
				ShareUtil.shareToQZone(context, qZoneShare.getSubject(),
						qZoneShare.getBody(), qZoneShare.getShareLink(),
						qZoneShare.getImageUrl());
				HttpRequestHelper.getInstance(context).shareCount(
						thread.getId(), "thread", "qzone");
				break;
			}
			// The popup closes after any item is tapped, even one that matches no case.
			popupWindow.dismiss();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back hides the emoji panel when it is shown. In every case the cache is cleared,
			// requests are cancelled and the activity finishes.
			if (mEmojiFrameLayout.getVisibility() == View.VISIBLE) {
				mEmojiFrameLayout.setVisibility(View.GONE);
			} else {
				if (isPush && !ExitApplication.getInstance().isRunning()) {
					Intent intent = new Intent(this, SplashActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.putExtra("is_like", isLike);
					setResult(RESULT_OK, intent);
				}
			}
			ImageLoader.getInstance().clearMemoryCache();
			HttpRequestHelper.getInstance(context).cancelAllRequests();
			finish();
		}
		// super still handles the key after finish().
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The reply editor returns its new comment with is_need_refresh_comment.
		if (null != data) {
			boolean isNeedRefresh = data.getBooleanExtra(
					"is_need_refresh_comment", false);
			if (isNeedRefresh) {
				Comment comment = (Comment) data.getSerializableExtra("comment");
				// Uses the same last-page rule as postComment, so a reply is appended only where
				// the list already ends.
				if (page.getTotalPage() == 1
						|| page.getTotalPage() == page.getCurrentPage()) {
					adapter.addOneComment(comment);
					listView.getRefreshableView().setSelection(adapter.getCount() - 1);
					tvCommentCnt.setText((adapter.getCount() - 1) + "");
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the gesture detector before normal dispatch, so flings over the list
		// are seen too.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A swipe more than 150 px to the right, at a shallow angle, closes the screen. For
		// example, a swipe from (100,500) to (400,440) gives tan 60/300 = 0.2 and finishes. Ending
		// at (400,200) gives tan 1.0, which is ignored.
		if (e2.getX() - e1.getX() > 150) {
			float x1 = e1.getX();
			float y1 = e1.getY();
			float x2 = e2.getX();
			float y2 = e2.getY();

			// slope of the swipe: (y1 - y2) / (x2 - x1)
			float tan = (y1 - y2) / (x2 - x1);

			// The range allows a slight downward drift and a steeper upward one.
			if (tan > -0.4 && tan <= 0.7) {
				if (isPush && !ExitApplication.getInstance().isRunning()) {
					Intent intent = new Intent(this, SplashActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.putExtra("is_like", isLike);
					setResult(RESULT_OK, intent);
				}
				finish();
			}

		} else if (e1.getY() - e2.getY() > 50) {
		} else if (e2.getY() - e1.getY() > 50) {
		}
		// Returning false leaves the event unconsumed.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	protected void onResume() {
		// Analytics session timing follows the activity's resume and pause.
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onEmojiClicked(Emoji emoji) {
		// Emoji keys type into and delete from the comment field.
		EmojiFragment.input(mEditText, emoji);
	}

	@Override
	public void onEmojiBackspaceClicked(View v) {
		EmojiFragment.backspace(mEditText);
	}

}
