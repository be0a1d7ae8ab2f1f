/*
 * Shows a pull-to-refresh timeline of threads. A list header holds an ad carousel, a grid of menu
 * entries and an unread-message tip, and a comment box slides in over the list. onCreateView wires
 * the views and starts three requests: the thread list, the unread tip and the ads. The paging
 * state lives in page: getList reads it to choose a first-page or next-page load, and each
 * successful reply rewrites it. One shared handler times the UI: a comment click posts 200 to show
 * the box, list taps and scrolls post 300 to hide it, and message 0, queued in onResume and
 * cleared in onPause, turns the carousel.
 */
package com.dravivex.aside.ui.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.aside.BaseFragment;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.FindMenuAdapter;
import com.dravivex.aside.adapter.TimelineAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.common.UrlAction;
import com.dravivex.aside.entity.Ad;
import com.dravivex.aside.entity.MenuNotify;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.entity.Thread;
import com.dravivex.aside.ui.DetailActivity;
import com.dravivex.aside.ui.MyDynamicActivity;
import com.dravivex.emoji.EmojiEditText;
import com.dravivex.emoji.EmojiFragment;
import com.dravivex.util.Utility;
import com.dravivex.widget.TweetEdit;
import com.dravivex.widget.ad.CarouselAd;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase.OnLastItemVisibleListener;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.apache.http.Header;

@SuppressLint({ "ValidFragment", "HandlerLeak" })
public class FindFragment extends BaseFragment {
    private PullToRefreshListView listView;
    private TimelineAdapter adapter;
    private ImageView vNoData;
    private View vLoading;
    // Thread id and adapter row of the comment being written. The comment-click listener sets
    // them, and postComment reads them so that a successful reply raises the count on that same
    // row.
    private int threadId;
    private int position;
    private CarouselAd carouselAd;
    private View mEmojiFrameLayout;
    private TweetEdit mLimitEditText;
    private EmojiEditText mEditText;
    private View btnSend;
    private TextView tvNewMsg;
    private View llCommentView;
    // Progress dialog shown while a comment is sent. onSendBegin creates a new one on each send.
    private ProgressDialog dialog;
    // Paging state of the thread list. onCreate creates it before any view exists, so getList and
    // the listeners can use it without a null check.
    private Page<Thread> page;
    private GridView lvMenu;
    // Adapter index of the thread last opened in DetailActivity. onActivityResult marks that row
    // as liked.
    private int clickPosition = 0;
    // Entries handed in through setMenus, which may arrive before the view exists. onCreateView
    // uses them when no saved menu list is found.
    private ArrayList<MenuNotify> menus = new ArrayList<MenuNotify>();
    private FindMenuAdapter menuAdapter;

    // First visible row from the previous scroll callback. It lets onScroll tell real movement
    // from repeated callbacks.
    private int mLastFirstVisibleItem = 0;

    // 200 shows the comment box, 300 hides it, anything else advances the ad carousel
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 200) {
                showCommentView();
            } else if (msg.what == 300) {
                hideCommentView();
            } else {
                // Moves the carousel one page forward with animation, then schedules the next
                // tick. Pending message 0 is removed first so that only one tick stays queued and
                // pages advance every 5000 ms instead of faster as ticks pile up.
                carouselAd.getViewPager().setCurrentItem(carouselAd.getViewPager().getCurrentItem() + 1, true);
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 5000);
            }
        }
    };

    // Posts the text of the comment box as a comment on threadId, with the location sent as
    // "lon,lat" from Preferences. The send button stays disabled until a reply arrives, so a
    // second tap cannot post the same text twice. A successful result clears and hides the box and
    // adds one to the comment count of row position. Any other result only shows the server's
    // message.
    private void postComment() {
        String content = mEditText.getText().toString();
        if (TextUtils.isEmpty(content)) {
            showToastCenter(getString(R.string.send_msg_no_content));
        } else {
            btnSend.setEnabled(false);
            onSendBegin();
            HttpRequestHelper.getInstance(context).postThreadComment(threadId, content, Preferences.getLon() + "," + Preferences.getLat(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    btnSend.setEnabled(true);
                    onSendSuccess();
                    // A reply that cannot be parsed is only logged. The button and the dialog were
                    // already reset above.
                    try {
                        com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(getJsonObject(responseBody));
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

    private void onSendBegin() {
        // The dialog is indeterminate and cancelable. No cancel listener is set, so cancelling
        // only closes the dialog, and the reply still reaches onSendSuccess or onSendFailure.
        dialog = ProgressDialog.show(context, "", getString(R.string.sending), true);
        if (dialog != null) {
            dialog.setCancelable(true);
        }
    }

    private void onSendSuccess() {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Closes whichever input is open: the emoji panel if it is visible, otherwise the soft
        // keyboard.
        if (mEmojiFrameLayout.getVisibility() == View.VISIBLE) {
            mEmojiFrameLayout.setVisibility(View.GONE);
        } else {
            Utility.hideKb(context);
        }
    }

    private void onSendFailure() {
        if (dialog != null) {
            // Same cleanup as onSendSuccess, except that the dialog gets an error message before
            // it is dismissed.
            dialog.setMessage(getString(R.string.canot_send_msg));
            dialog.dismiss();
        }
        if (mEmojiFrameLayout.getVisibility() == View.VISIBLE) {
            mEmojiFrameLayout.setVisibility(View.GONE);
        } else {
            Utility.hideKeybord(context);
        }
    }

    // Finds the comment box and hides it, then wires the send button, the 140-character counter
    // and the emoji panel. It must run before anything posts message 200 or 300, because those
    // messages touch llCommentView and mEditText.
    private void initCommentUI(View view) {
        llCommentView = view.findViewById(R.id.ll_comment_view);
        llCommentView.setVisibility(View.GONE);
        btnSend = view.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Newlines are removed and the ends trimmed before the check, so text made only of
                // spaces or line breaks counts as empty.
                String status = mLimitEditText.getText().toString().replace("\n", "").trim();
                if (status.length() == 0) {
                    showToast(getString(R.string.send_msg_no_content));
                } else {
                    // overtop is how far Utility.charCount puts the text over 140. For example, a
                    // count of 150 gives 10: the toast shows that excess and nothing is sent.
                    float overtop = Utility.charCount(status) - 140;
                    if (overtop > 0) {
                        showToast(MessageFormat.format(getString(R.string.overtop_edit_limited), overtop));
                    } else {
                        postComment();
                    }
                }
            }
        });
        final TextView tvLimitTextView = (TextView) view.findViewById(R.id.tv_text_limit);
        mEditText = (EmojiEditText) view.findViewById(R.id.send_comment);
        // Focusing the field closes the emoji panel and shows the counter of remaining length.
        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mEmojiFrameLayout.setVisibility(View.GONE);
                tvLimitTextView.setVisibility(View.VISIBLE);
            }
        });
        // Ties the counter label to the field with the same 140 limit that the send button checks.
        mLimitEditText = new TweetEdit(mEditText, tvLimitTextView);
        mLimitEditText.setMax_tweet_length(140);
        mEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmojiFrameLayout.setVisibility(View.GONE);
            }
        });
        mEmojiFrameLayout = view.findViewById(R.id.emoji_frame);
        mEmojiFrameLayout.setVisibility(View.GONE);
        // Puts a new EmojiFragment into emoji_frame through the activity's fragment manager each
        // time this view is created.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.emoji_frame, EmojiFragment.newInstance(false)).commit();
    }

    // Acts only when the box is hidden, so repeated 200 messages do not refocus the field or
    // reopen the keyboard.
    private void showCommentView() {
        if (llCommentView.getVisibility() == View.GONE) {
            llCommentView.setVisibility(View.VISIBLE);
            mEditText.requestFocus();
            Utility.showKeybord(context);
        }
    }

    // Acts only when the box is visible, so the many 300 messages from scrolling cost nothing once
    // it is closed.
    private void hideCommentView() {
        if (llCommentView.getVisibility() == View.VISIBLE) {
            llCommentView.setVisibility(View.GONE);
            Utility.hideKb(context);
        }
    }

    // Keeps a copy of the given entries; a null list throws from addAll. The grid is filled only
    // when its adapter exists and is still empty, so entries already shown, such as a saved list,
    // are not replaced. Before onCreateView the entries are only stored.
    public void setMenus(ArrayList<MenuNotify> menus) {
        this.menus.clear();
        this.menus.addAll(menus);
        if (menuAdapter != null && menuAdapter.getCount() == 0) {
            menuAdapter.refresh(menus);
            int height = Utility.getGvHeight(lvMenu, 4, context);
            lvMenu.getLayoutParams().height = height;
        }
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Drops every queued message and callback so that no carousel tick or comment-box
            // message runs after the fragment is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new Page<Thread>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_dynamic, null);
        initCommentUI(view);
        vLoading = view.findViewById(R.id.loading);
        vNoData = (ImageView) view.findViewById(R.id.v_no_data);
        // Tapping the empty-state image retries from the first page: the list and the loading view
        // come back and the image hides.
        vNoData.setOnClickListener(new OnClickListener() {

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
        listView.getLoadingLayoutProxy().setPullLabel("");
        listView.getLoadingLayoutProxy().setRefreshingLabel("");
        listView.getLoadingLayoutProxy().setReleaseLabel("");
        listView.getRefreshableView().addFooterView(footer);
        // The carousel gets the shared handler, and its view becomes a list header. The unread tip
        // and the menu grid are found inside that header.
        carouselAd = new CarouselAd(context);
        carouselAd.setHandler(handler);
        View header = carouselAd.getAdView();
        listView.getRefreshableView().addHeaderView(header);
        tvNewMsg = (TextView) header.findViewById(R.id.tv_new_msg);
        lvMenu = (GridView) header.findViewById(R.id.hl_menus);
        menuAdapter = new FindMenuAdapter(context);
        lvMenu.setAdapter(menuAdapter);
        // A menu list saved under "square_list" takes priority; entries from setMenus are used
        // only when nothing is saved. With neither, the grid stays empty until setMenus fills it.
        ArrayList<MenuNotify> menuNotifies = (ArrayList<MenuNotify>) Utility.loadObj("square_list", context);
        if (menuNotifies != null && menuNotifies.size() > 0) {
            menuAdapter.refresh(menuNotifies);
            int height = Utility.getGvHeight(lvMenu, 4, context);
            lvMenu.getLayoutParams().height = height;
        } else {
            if (menus.size() > 0) {
                menuAdapter.refresh(menus);
                int height = Utility.getGvHeight(lvMenu, 4, context);
                lvMenu.getLayoutParams().height = height;
            }
        }

        lvMenu.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int postion, long id) {
                // Each menu entry opens its URL through UrlAction.
                MenuNotify menu = menuAdapter.getItem(postion);
                UrlAction.extractIntentUri(context, menu.getUrl());
            }
        });
        adapter = new TimelineAdapter(context);
        listView.setAdapter(adapter);
        // A comment tap on a row records the thread and the row and clears the text. The box then
        // shows through message 200 after 100 ms rather than at once.
        adapter.setOnCommentClickListener(new OnCommentClickListener() {
            @Override
            public void onClick(int id, int p) {
                threadId = id;
                position = p;
                mLimitEditText.setText("");
                handler.sendEmptyMessageDelayed(200, 100);
            }
        });
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // While the comment box is open, a row tap only closes it and opens nothing.
                if (llCommentView.getVisibility() == View.VISIBLE) {
                    hideCommentView();
                } else if (position >= 2 && position - 2 < adapter.getCount()) {
                    // List rows include the header rows ahead of the first thread, so two is
                    // subtracted. For example, a click on row 2 reads adapter item 0. The result
                    // is kept for onActivityResult. The banner header and the footer row open
                    // nothing.
                    clickPosition = position - 2;
                    Intent intent = new Intent(context, DetailActivity.class);
                    intent.putExtra("thread", adapter.getItem(clickPosition));
                    startActivityForResult(intent, 0);
                }
            }
        });
        listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull to refresh starts again from the first page.
                page.initPage();
                getList();
            }
        });
        listView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Reaching the last row loads the next page only while page reports more;
                // otherwise a toast is shown.
                if (page.hasMore()) {
                    getList();
                } else {
                    showToastCenter("没有更多新内容啦，请稍后再来看!");
                }
            }
        });
        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lifting a finger posts message 300 after 300 ms, so any tap or drag on the list
                // closes the comment box. Returning false leaves the event to the list, so
                // scrolling and item clicks still work.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    handler.sendEmptyMessageDelayed(300, 300);
                }
                return false;
            }
        });
        listView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Posts message 300 only when the first visible row changes, in either direction.
                // Callbacks without movement post nothing.
                if (firstVisibleItem > mLastFirstVisibleItem) {
                    handler.sendEmptyMessageDelayed(300, 300);
                } else if (firstVisibleItem < mLastFirstVisibleItem) {
                    handler.sendEmptyMessageDelayed(300, 300);
                }
                mLastFirstVisibleItem = firstVisibleItem;

            }
        });

        // The three requests start one after another without waiting for each other. The loading
        // view stays visible until getList gets a reply.
        getList();
        getNewMsgTip();
        getAds();
        vLoading.setVisibility(View.VISIBLE);
        return view;
    }

    // Asks for unread counts. If the reply has a display_text, the header tip shows it, and a tap
    // opens MyDynamicActivity with the three counts and hides the tip. An empty text hides the
    // tip. Failures are ignored and leave the tip as it was.
    private void getNewMsgTip() {
        HttpRequestHelper.getInstance(context).getUnreadComment(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(getJsonObject(responseBody));
                    if (msg.isResult()) {
                        // The counts are final locals so that the click listener below captures
                        // the values from this reply.
                        final  int cntComment = msg.getData().getInt("cnt_comment");
                        final  int cntLike = msg.getData().getInt("cnt_like");
                        final int cntRelative = msg.getData().getInt("cnt_relative_thread");
                        String showTipMsg = msg.getData().getString("display_text");
                        if (!TextUtils.isEmpty(showTipMsg)) {
                            tvNewMsg.setText(showTipMsg);
                            tvNewMsg.setVisibility(View.VISIBLE);
                            tvNewMsg.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context,MyDynamicActivity.class);
                                    intent.putExtra("cntRelative",cntRelative);
                                    intent.putExtra("cntComment",cntComment);
                                    intent.putExtra("cntLike",cntLike);
                                    context.startActivity(intent);
                                    tvNewMsg.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            tvNewMsg.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    // Loads the carousel ads and starts the rotation on a successful result. On failure or a false
    // result the carousel keeps what it had.
    private void getAds() {
        HttpRequestHelper.getInstance(context).getHomePageAd(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(getJsonObject(responseBody));
                    if (msg.isResult()) {
                        ArrayList<Ad> ads = Ad.getAds(msg.getData());
                        carouselAd.setAds(ads);
                        carouselAd.startAd();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
            }
        });
    }

    // Loads one page of threads unless isLoading shows that a load is running, so refresh and
    // load-more triggers that arrive together start one request. Page 0 calls loadStart with false
    // and any later page with true. Both reply paths end with loadEnd.
    private void getList() {
        if (!isLoading) {
            if (page.getCurrentPage() == 0) {
                loadStart(false);
            } else {
                loadStart(true);
            }
            HttpRequestHelper.getInstance(context).getHomePageThreadList(page, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // Ends the load and resets the pull indicator before parsing, so both are
                        // released even if parsing throws.
                        loadEnd();
                        listView.onRefreshComplete();
                        com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(getJsonObject(responseBody));
                        if (msg.isResult()) {
                            // The page and the rows are updated only on a successful result. A
                            // refresh replaces the rows and any other page appends to them.
                            page.initPage(Thread.getPage(msg.getData()));
                            if (page.isRefresh()) {
                                adapter.clear();
                                adapter.refresh(page.getList());
                            } else {
                                adapter.loadMore(page.getList());
                            }
                        }
                        // An empty list gives way to the empty-state image. A reply code of "000"
                        // selects ic_no_data2 for it.
                        if (adapter.getCount() == 0) {
                            if (msg.getCode().equals("000")) {
                                vNoData.setImageResource(R.drawable.ic_no_data2);
                            }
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
                    listView.onRefreshComplete();
                    vLoading.setVisibility(View.GONE);
                    if (adapter.getCount() == 0) {
                        vNoData.setImageResource(R.drawable.ic_no_data1);
                        vNoData.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        showToast(getString(R.string.network_error));
                    }
                    loadEnd();
                }
            });
        }
    }

    // Scrolls to the top and starts the pull-to-refresh indicator. Does nothing before the view is
    // created.
    public void refresh() {
        if (listView != null) {
            listView.getRefreshableView().setSelection(0);
            listView.setRefreshing();
        }
    }

    // Fetches the unread tip again.
    public void getMsg() {
        getNewMsgTip();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data are ignored. A like made in the detail screen is copied to row
        // clickPosition, the row that opened it.
        if (data != null) {
            boolean isLike = data.getBooleanExtra("is_like", false);
            if (isLike) {
                adapter.setLike(clickPosition);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    // Scrolls to the top without reloading. listView must already exist.
    public void setPostion() {
        listView.getRefreshableView().setSelection(0);
    }

    @Override
    public void onResume() {
        if (handler != null) {
            // Queues the first carousel tick 5 s after the page resumes. onPause clears the queue,
            // so rotation stops while the page is hidden. MobclickAgent page tracking starts here
            // and ends in onPause under the same title.
            handler.sendEmptyMessageDelayed(0, 5000);
        }
        MobclickAgent.onPageStart(getString(R.string.title_find));
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getString(R.string.title_find));
        if (handler != null) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart, which runs after onCreateView has created listView.
        listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
    }

}
