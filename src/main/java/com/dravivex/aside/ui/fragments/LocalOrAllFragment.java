/*
 * Shows a pull-to-refresh timeline of threads. The user can switch it between a local feed and an
 * all feed, and can comment on a thread from an inline input bar. getList fetches one page through
 * HttpRequestHelper using the shared Page object and the current type. Its callbacks fill or
 * extend the TimelineAdapter and switch between the list, the loading view and the no-data image.
 * The menu label, a pull-down, reaching the last row and tapping the no-data image all lead back
 * to getList. A Handler carries delayed UI steps, and a comment tap stores threadId and position
 * for postComment to use later.
 */
package com.dravivex.aside.ui.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.aside.BaseFragment;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.TimelineAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.entity.Thread;
import com.dravivex.aside.ui.DetailActivity;
import com.dravivex.emoji.EmojiEditText;
import com.dravivex.emoji.EmojiFragment;
import com.dravivex.util.Utility;
import com.dravivex.widget.TweetEdit;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.text.MessageFormat;

import org.apache.http.Header;

@SuppressLint({"ValidFragment", "HandlerLeak"})
public class LocalOrAllFragment extends BaseFragment {

	private PullToRefreshListView listView;
	private View vLoading;
	private ImageView vNoData;
	private TimelineAdapter adapter;
	// Paging state shared by every load. It is reset with initPage() before a first-page load,
	// replaced with the reply's page data in onSuccess, and read for hasMore and isRefresh.
	private Page<Thread> page;
	private int clickPosition = 0;// 进入详情的条目位置
	// First visible row from the previous onScroll call; comparing the new value with it tells
	// whether the list moved down or up.
	private int mLastFirstVisibleItem = 0;
	// Feed choice kept in Preferences and passed to getLocalOrAllList; 1 is labelled local (本地)
	// and any other value all (全部).
	private int type;
	private TextView vMenu;
	// False while a menu slide animation runs, so hideView and intoView start no second animation
	// until the current one ends.
	private boolean canScroll = true;

	private View llCommentView;
	private View btnSend;
	private EmojiEditText mEditText;
	private TweetEdit mLimitEditText;
	private View mEmojiFrameLayout;
	private ProgressDialog dialog;

	// Set by the adapter's comment click and read by postComment: the thread to comment on, and
	// its adapter index for commentCntAdd.
	private int threadId;
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		page = new Page<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list_dynamic, null);
		initCommentUI(view);

		// Restoring the saved choice makes the label and the first load match the last feed
		// picked.
		type = Preferences.getLocalOrAll();
		vMenu = (TextView) view.findViewById(R.id.v_menu);
		vMenu.setVisibility(View.VISIBLE);
		if (type == 1) {
			vMenu.setText("本地");
		} else {
			vMenu.setText("全部");
		}

		vMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While a list loads the choice stays: the new choice's load would be dropped and
				// the old choice's rows shown under the new label.
				if (isLoading) {
					return;
				}
				// With no rows, the no-data image may be showing and the list hidden, so both are
				// put back and paging reset before the new feed loads.
				if (adapter.getCount() == 0) {
					listView.setVisibility(View.VISIBLE);
					vLoading.setVisibility(View.VISIBLE);
					vNoData.setVisibility(View.GONE);
					page.initPage();
				}
				if (type == 0) {
					type = 1;
					vMenu.setText("本地");
				} else {
					type = 0;
					vMenu.setText("全部");
				}
				Preferences.setLoaclOrAll(type);
				// refresh() starts the pull-to-refresh state, whose listener resets the page and
				// calls getList with the new type.
				refresh();
			}
		});
		vLoading = view.findViewById(R.id.loading);
		vNoData = (ImageView) view.findViewById(R.id.v_no_data);
		vNoData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.setVisibility(View.VISIBLE);
				vLoading.setVisibility(View.VISIBLE);
				page.initPage();
				getList();
				vNoData.setVisibility(View.GONE);
			}
		});
		listView = (PullToRefreshListView) view.findViewById(R.id.lv_timeline);
		listView.getRefreshableView().addFooterView(footer);
		// 刷新显示
		listView.getLoadingLayoutProxy().setPullLabel("");
		listView.getLoadingLayoutProxy().setRefreshingLabel("");
		listView.getLoadingLayoutProxy().setReleaseLabel("");
		adapter = new TimelineAdapter(context);
		listView.setAdapter(adapter);
		adapter.setOnCommentClickListener(new OnCommentClickListener() {
			@Override
			public void onClick(int id, int pos) {
				threadId = id;
				position = pos;
				// pos + 1 turns the adapter index into a list position, so the tapped item scrolls
				// to the top; message 200 opens the comment bar 100 ms later.
				listView.getRefreshableView().setSelection(position + 1);
				handler.sendEmptyMessageDelayed(200, 100);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// List positions run one ahead of adapter indices, so the tapped item is position
				// - 1. clickPosition keeps that index so onActivityResult can mark the same item
				// as liked. The footer row after the last item opens nothing.
				if (position > adapter.getCount()) {
					return;
				}
				clickPosition = position - 1;
				Intent intent = new Intent(context, DetailActivity.class);
				intent.putExtra("thread", adapter.getItem(position - 1));
				startActivityForResult(intent, 0);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A pull-down always starts again from the first page.
				page.initPage();
				getList();
			}
		});
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// Reaching the last row loads the next page only while the reply said more remain;
				// otherwise a centred toast says there is nothing newer.
				if (page.hasMore()) {
					getList();
				} else {
					showToastCenter("没有更多新内容啦，请稍后再来看!");
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Each scroll-state change pushes message 100 back to one second later, so the
				// menu returns only after 1000 ms without a change. For example, changes at 0 ms
				// and 600 ms bring it back at 1600 ms.
				if (handler.hasMessages(100)) {
					handler.removeMessages(100);
				}
				handler.sendEmptyMessageDelayed(100, 1000);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Moving down hides the menu and moving up shows it; an unchanged first row leaves
				// it alone.
				if (firstVisibleItem > mLastFirstVisibleItem) {
					hideView(vMenu);
				} else if (firstVisibleItem < mLastFirstVisibleItem) {
					intoView(vMenu);
				}
				mLastFirstVisibleItem = firstVisibleItem;
			}
		});
		// The first page loads as soon as the view is built, with the loading view already
		// visible.
		vLoading.setVisibility(View.VISIBLE);
		getList();
		return view;
	}

	// 隐藏菜单
	private void hideView(final View view) {
		if (canScroll) {
			// Scrolling down also closes an open comment bar and its keyboard.
			hideCommentView();
			if (view.getVisibility() == View.VISIBLE) {
				final Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_down_out_menu);
				view.startAnimation(animation);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						canScroll = false;
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						canScroll = true;
						// Visibility changes only when the animation ends, so a view still sliding
						// reports its old visibility.
						view.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
			}
		}
	}

	// 显示菜单
	private void intoView(final View view) {
		if (canScroll && view.getVisibility() == View.GONE) {
			Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_down_in_menu);
			view.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					canScroll = false;
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					canScroll = true;
					view.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		}
	}

	public void refresh() {
		if (listView != null) {
			listView.getRefreshableView().setSelection(0);
			listView.setRefreshing();
		}
	}

	private void getList() {
		// A call made while isLoading is set returns without starting a second request.
		if (isLoading)
			return;
		// loadStart gets false for the first page and true for any later page.
		if (page.getCurrentPage() == 0) {
			loadStart(false);
		} else {
			loadStart(true);
		}
		HttpRequestHelper.getInstance(context).getLocalOrAllList(type, page, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					listView.onRefreshComplete();
					loadEnd();
					listView.onRefreshComplete();
					com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(getJsonObject(responseBody));
					if (msg.isResult()) {
						// The page and the rows are updated only on a successful result. A
						// refresh replaces the adapter contents, and a later page appends to them.
						page.initPage(Thread.getPage(msg.getData()));
						if (page.isRefresh()) {
							adapter.clear();
							adapter.refresh(page.getList());
						} else {
							adapter.loadMore(page.getList());
						}
					}
					// If a reply leaves no rows, the list is replaced by the no-data image; reply
					// code "000" picks ic_no_data2, and any other code keeps the image already
					// set.
					if (adapter.getCount() == 0) {
						if (msg.getCode().equals("000"))
							vNoData.setImageResource(R.drawable.ic_no_data2);
						vNoData.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
					vLoading.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
					// A reply that cannot be read ends the load as a failure does.
					onFailure(statusCode, headers, responseBody, e);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				Utility.sendErrorToSentry(context, error);
				listView.onRefreshComplete();
				vLoading.setVisibility(View.GONE);
				// A failure with nothing shown swaps the list for the network-error image; with
				// rows already shown they stay, and only a toast appears.
				if (adapter.getCount() == 0) {
					vNoData.setImageResource(R.drawable.ic_no_data1);//网络异常
					vNoData.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					showToast(getString(R.string.network_error));//网络异常
				}
				loadEnd();
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a returned intent is read. An is_like of true marks the item opened at
		// clickPosition as liked, so its row matches the detail screen without a reload.
		if (data != null) {
			boolean isLike = data.getBooleanExtra("is_like", false);
			if (isLike) {
				adapter.setLike(clickPosition);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Scrolls to the top without loading, unlike refresh().
	public void setPostion() {
		listView.getRefreshableView().setSelection(0);
	}

	@Override
	public void onStart() {
		super.onStart();
		// 设置刷新动画
		listView.getLoadingLayoutProxy().setLoadingDrawable(
				getResources().getDrawable(R.drawable.ptr_down));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page timing is reported under the same title string in onResume and onPause, so each
		// start is paired with an end.
		MobclickAgent.onPageStart(getString(R.string.title_dynamic));
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getString(R.string.title_dynamic));
	}

	// The host reads the comment edit text and the comment bar through these two getters.
	public EmojiEditText getEmojiEditText() {
		return mEditText;
	}

	public View getCommentView() {
		return llCommentView;
	}

	/**************************评论相关代码*********************************/
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes: 100 comes from the scroll listener, 200 from a comment tap and 0 from
			// faceShow; each is posted with a delay.
			if (msg.what == 100) {
				intoView(vMenu);
			}
			if (msg.what == 200) {
				showCommentView();
			}
			if (msg.what == 0) {
				mEmojiFrameLayout.setVisibility(View.VISIBLE);
			}
		}
	};

	// 显示评论输入时布局
	private void showCommentView () {
		// Opening the bar focuses the edit text, raises the keyboard, hides the menu and cancels a
		// pending 100, so the menu does not slide back over the bar.
		if (llCommentView.getVisibility() == View.GONE) {
			llCommentView.setVisibility(View.VISIBLE);
			mEditText.requestFocus();
			Utility.showKeybord(context);
			vMenu.setVisibility(View.GONE);
			handler.removeMessages(100);
		}
	}

	// 隐藏评论输入时布局
	private void hideCommentView() {
		// Closing the bar brings the menu back at once, with no animation.
		if (llCommentView.getVisibility() == View.VISIBLE) {
			llCommentView.setVisibility(View.GONE);
			Utility.hideKeybord(context);
			vMenu.setVisibility(View.VISIBLE);
		}
	}

	private void onSendBegin() {
		// An indeterminate dialog with an empty title; the user can cancel it.
		dialog = ProgressDialog.show(context, "", getString(R.string.sending), true);
		if (dialog != null)
			dialog.setCancelable(true);
	}

	private void onSendSuccess() {
		if (dialog != null) {
			dialog.dismiss();
		}
		// Closes whichever input is open: the emoji panel if it is shown, otherwise the keyboard.
		if (mEmojiFrameLayout.getVisibility() == View.VISIBLE) {
			mEmojiFrameLayout.setVisibility(View.GONE);
		} else {
			Utility.hideKeybord(context);
		}
	}

	private void onSendFailure() {
		if (dialog != null) {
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
		if (TextUtils.isEmpty(content)) {
			showToastCenter(getString(R.string.send_msg_no_content));
		} else {
			// The send button stays disabled until a reply arrives, so a second tap cannot post
			// the same comment twice.
			btnSend.setEnabled(false);
			onSendBegin();
			// The location is sent as longitude and latitude joined by a comma.
			HttpRequestHelper.getInstance(context).postThreadComment(
					threadId, content,
					Preferences.getLon() + "," + Preferences.getLat(),
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							btnSend.setEnabled(true);
							onSendSuccess();
							try {
								com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(getJsonObject(responseBody));
								// On success the text is cleared, the bar is closed and the
								// comment count of the row at position is raised by one.
								if (msg.isResult()) {
									showToastCenter(msg.getMsg());
									mEditText.setText("");
									llCommentView.setVisibility(View.GONE);
									adapter.commentCntAdd(position);
								} else {
									showToastCenter(msg.getMsg());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							error.printStackTrace();
							onSendFailure();
							loadingDialog.dismiss();
							btnSend.setEnabled(true);
						}
					});
		}
	}

	private void initCommentUI(View view) {
		llCommentView = view.findViewById(R.id.ll_comment_view);
		llCommentView.setVisibility(View.GONE);
		btnSend = view.findViewById(R.id.btn_send);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Newlines are removed and the ends trimmed before checking. If Utility.charCount
				// gives 150, overtop is 10.0 and the message shows that number; 140 or fewer posts
				// the comment.
				String status = mLimitEditText.getText()
						.toString().replace("\n","").trim();
				if (status.length() == 0) {
					showToast(getString(R.string.send_msg_no_content));//请输入内容
				} else {
					float overtop = Utility.charCount(status) - 140.0F;
					if (overtop > 0) {
						showToast(MessageFormat.format(getString(R.string.overtop_edit_limited), overtop));//您已超出字数限制，请删除部分内容
					} else {
						postComment();
					}
				}
			}
		});
		final TextView tvLimitTextView = (TextView) view.findViewById(R.id.tv_text_limit);
		mEditText = (EmojiEditText) view.findViewById(R.id.send_comment);
		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Any focus change hides the emoji panel and shows the length counter.
				mEmojiFrameLayout.setVisibility(View.GONE);
				tvLimitTextView.setVisibility(View.VISIBLE);
			}
		});
		// TweetEdit ties the counter to the edit text with the same 140 limit that the send button
		// checks.
		mLimitEditText = new TweetEdit(mEditText, tvLimitTextView);
		mLimitEditText.setMax_tweet_length(140);
		mEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEmojiFrameLayout.setVisibility(View.GONE);
			}
		});
		view.findViewById(R.id.btn_emoji).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				faceShow();
			}
		});
		mEmojiFrameLayout = view.findViewById(R.id.emoji_frame);
		mEmojiFrameLayout.setVisibility(View.GONE);
		// The emoji fragment is placed into emoji_frame through the activity's fragment manager,
		// so the panel has content before it is first shown.
		getActivity().getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.emoji_frame, EmojiFragment.newInstance(false))
				.commit();
	}

	//点击表情的处理
	private void faceShow() {
		// Toggles the emoji panel: a hidden panel opens, and a shown one closes.
		if (mEmojiFrameLayout.getVisibility() == View.GONE) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0); // 强制隐藏键盘
			// The panel appears through message 0, 500 ms after the keyboard is told to hide, not
			// at once.
			handler.sendEmptyMessageDelayed(0, 500);
		} else {
			mEmojiFrameLayout.setVisibility(View.GONE);
		}
	}
}
