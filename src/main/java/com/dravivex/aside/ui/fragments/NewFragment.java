/*
 * Shows a timeline of threads in a pull-to-refresh list that loads one page at a time. Above the
 * threads sits a header with an auto-advancing pager of top topics and a tip about unread
 * activity. onCreateView builds the views and starts three requests: the thread list, the unread
 * tip and the topics. getList reads the shared page and type fields and does nothing while
 * isLoading is set. The handler runs two timers. Message 0 moves the pager on every 5000 ms, and
 * message 100 brings the menu label back 2000 ms after a fling.
 */
package com.dravivex.aside.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.dravivex.aside.entity.Limit;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.entity.Thread;
import com.dravivex.aside.entity.Topic;
import com.dravivex.aside.topic.TopicFragmentAdapter;
import com.dravivex.aside.topic.TopicListActivity;
import com.dravivex.aside.ui.DetailActivity;
import com.dravivex.aside.ui.MyDynamicActivity;
import com.dravivex.util.Utility;
import com.dravivex.widget.FixedSpeedScroller;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;

import org.apache.http.Header;
import org.json.JSONObject;

@SuppressLint({"ValidFragment", "HandlerLeak"})
public class NewFragment extends BaseFragment {
    // Loading indicator. It is shown when the view is created or when a load restarts from an
    // empty list, and is hidden by every list reply, success or failure.
    private View vLoading;
    // Shown in place of the list when there are no rows. Its picture is ic_no_data2 for a server
    // code "000" and ic_no_data1 for a failed request, and tapping it retries from the first page.
    private ImageView vNoData;
    // Label that switches type. It slides out while the list scrolls down and slides back in when
    // the list scrolls up or 2000 ms after a fling.
    private TextView vMenu;
    private PullToRefreshListView listView;
    private TimelineAdapter adapter;
    // Paging state shared by getList, both list listeners and the menu click. onCreate creates it,
    // so it exists before onCreateView sends the first request.
    private Page<Thread> page;
    // Adapter index of the thread last opened in DetailActivity; onActivityResult marks that row
    // as liked.
    private int clickPosition = 0;
    private Limit limit;
    private View pageView;
    private ViewPager viewPager;
    private TopicFragmentAdapter topicPagerAdapter;
    private TextView tvNewMsg;
    private int type = 0; // 0代表最近 1代表最新
    // Kept hidden until the first topic list that has entries arrives.
    private View llTopicTip;
    // First visible row from the previous onScroll call, used to tell the scroll direction.
    private int mLastFirstVisibleItem = 0;
    // False while a slide animation of the menu runs, so hideView and intoView cannot start a
    // second animation on top of it.
    private boolean canScroll = true;

    @Override
    public void onDestroy() {
        // Drops the pending pager and menu messages so neither can run after the fragment is
        // destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new Page<Thread>();
    }


    // Builds the header that onCreateView adds to the list, so it has to run before that
    // addHeaderView call. Both click targets open TopicListActivity.
    private void initTopic(LayoutInflater inflater) {
        pageView = inflater.inflate(R.layout.viewpager, null);
        pageView.setBackgroundResource(R.color.timeline_bg);
        llTopicTip = pageView.findViewById(R.id.ll_topic_tip);
        // The tip and the pager stay hidden until getTopicList receives a non-empty list.
        llTopicTip.setVisibility(View.GONE);
        View btnMore = pageView.findViewById(R.id.btn_more_topic);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TopicListActivity.class);
                startActivity(intent);
            }
        });
        llTopicTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TopicListActivity.class);
                startActivity(intent);
            }
        });
        tvNewMsg = (TextView) pageView.findViewById(R.id.tv_new_msg);
        viewPager = (ViewPager) pageView.findViewById(R.id.topic_pager);
        viewPager.setVisibility(View.GONE);
        viewPager.getLayoutParams().height = Utility.getBannerAdHeight(context);
        topicPagerAdapter = new TopicFragmentAdapter(getFragmentManager());
        viewPager.setAdapter(topicPagerAdapter);
        viewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch cancels the pending auto-advance, and lifting the finger schedules it
                // again 5000 ms later, so the pager does not move while it is being dragged.
                handler.removeMessages(0);
                PointF downP = new PointF();
                PointF curP = new PointF();
                int act = event.getAction();
                if (act == MotionEvent.ACTION_UP) {
                    handler.sendEmptyMessageDelayed(0, 5000);
                }
                // Asks the pager's parents, including the list, not to take over the gesture, so
                // horizontal swipes reach the pager. Returning false still lets the pager handle
                // the event itself.
                if (act == MotionEvent.ACTION_DOWN
                        || act == MotionEvent.ACTION_MOVE
                        || act == MotionEvent.ACTION_UP) {
                    ((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
                    if (downP.x == curP.x && downP.y == curP.y) {

                    }
                }
                return false;
            }
        });

        // Replace the pager's scroller to control the page switch speed
        try {
            // Swaps the pager's private mScroller field by reflection and gives the new scroller a
            // duration of 300. If the field cannot be found or set, the exception is caught and
            // the pager keeps its own scroller.
            Field mField = ViewPager.class.getDeclaredField("mScroller");
            mField.setAccessible(true);

            FixedSpeedScroller mScroller = new FixedSpeedScroller(viewPager.getContext(), new AccelerateInterpolator());
            mScroller.setmDuration(300);
            mField.set(viewPager, mScroller);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, null);
        initTopic(inflater);
        vLoading = view.findViewById(R.id.loading);
        vMenu = (TextView) view.findViewById(R.id.v_menu);
        vMenu.setVisibility(View.VISIBLE);
        vMenu.setText("最近");
        vMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // While a list loads the type stays: the new type's load would be dropped and the
                // old type's rows shown under the new label.
                if (isLoading) {
                    return;
                }
                // When the list is empty, the no-data image is showing, so the list and loading
                // views come back and paging restarts at the first page before the new type loads.
                if (adapter.getCount() == 0) {
                    listView.setVisibility(View.VISIBLE);
                    vLoading.setVisibility(View.VISIBLE);
                    vNoData.setVisibility(View.GONE);
                    page.initPage();
                }
                if (type == 0) {
                    type = 1;
                    adapter.setIsTime(false);
                    vMenu.setText("最新");
                } else {
                    type = 0;
                    adapter.setIsTime(true);
                    vMenu.setText("最近");
                }
                // refresh scrolls to the top and starts a pull-to-refresh, and the refresh
                // listener then loads the list for the new type.
                refresh();
            }
        });

        vNoData = (ImageView) view.findViewById(R.id.v_no_data);
        vNoData.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry from the no-data image: resets paging to the first page and loads again,
                // with the loading view shown.
                listView.setVisibility(View.VISIBLE);
                vLoading.setVisibility(View.VISIBLE);
                page.initPage();
                getList();
                vNoData.setVisibility(View.GONE);
            }
        });

        listView = (PullToRefreshListView) view
                .findViewById(R.id.lv_timeline);
        listView.getRefreshableView().addFooterView(footer);
        listView.getRefreshableView().addHeaderView(pageView);
        // Blank labels leave only the pull drawable that onStart sets.
        listView.getLoadingLayoutProxy().setPullLabel("");
        listView.getLoadingLayoutProxy().setRefreshingLabel("");
        listView.getLoadingLayoutProxy().setReleaseLabel("");
        adapter = new TimelineAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // The offset of 2 skips the rows above the first thread, one of which is the
                // pageView header added above. Tapping list position 2 opens adapter item 0.
                // Adding or removing a header means changing this number. The pageView header and
                // the footer row after the last thread open nothing.
                if (position < 2 || position - 2 >= adapter.getCount()) {
                    return;
                }
                clickPosition = position - 2;
                Intent intent = new Intent(context, DetailActivity.class);
                intent.putExtra("thread",
                        adapter.getItem(clickPosition));
                startActivityForResult(intent, 0);
            }
        });
        listView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                        // A pull resets paging so the reply replaces the rows, and it also reloads
                        // the topics. The topic request's onSuccess ends the refresh animation as
                        // well.
                        page.initPage();
                        getList();
                        getTopicList();
                    }
                });
        listView
                .setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

                    @Override
                    public void onLastItemVisible() {
                        // Loads the next page only while the page reports more; otherwise the user
                        // gets a toast.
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
                // Each fling restarts one 2000 ms timer for message 100, so the menu comes back
                // 2000 ms after the latest fling and not once per fling.
                if (scrollState == SCROLL_STATE_FLING) {
                    if (handler.hasMessages(100)) {
                        handler.removeMessages(100);
                    }
                    handler.sendEmptyMessageDelayed(100, 2000);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Compares the first visible row with the last one seen. For example, going from 3
                // to 5 hides the menu, going from 5 to 3 shows it, and an equal value changes
                // nothing.
                if (firstVisibleItem > mLastFirstVisibleItem) {
                    hideView(vMenu);
                } else if (firstVisibleItem < mLastFirstVisibleItem) {
                    intoView(vMenu);
                }
                mLastFirstVisibleItem = firstVisibleItem;
            }
        });
        // Starts the first list, tip and topic requests, and shows the loading view until the list
        // replies.
        getList();
        getNewMsgTip();
        getTopicList();
        vLoading.setVisibility(View.VISIBLE);

        return view;
    }

    // Slides the view out only when it is visible and no other menu animation is running.
    // Visibility changes to GONE only when the animation ends.
    private void hideView(final View view) {
        if (canScroll) {
            if (view.getVisibility() == View.VISIBLE) {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_down_out_menu);
                view.startAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        canScroll = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        canScroll = true;
                        view.setVisibility(View.GONE);
                    }
                });

            }
        }
    }

    // Mirror of hideView for a GONE view. The view stays GONE while the slide-in animation runs
    // and becomes VISIBLE when it ends.
    private void intoView(final View view) {
        if (canScroll) {
            if (view.getVisibility() == View.GONE) {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_down_in_menu);
                view.startAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        canScroll = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        canScroll = true;
                        view.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    // Asks for the unread counts. A successful reply with a non-empty display_text shows the tip,
    // and an empty display_text hides it. A failure, a false result or a missing key, which getInt
    // throws on and the catch swallows, leaves the tip as it was.
    private void getNewMsgTip() {
        HttpRequestHelper.getInstance(context).getUnreadComment(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(getJsonObject(responseBody));
                    if (msg.isResult()) {
                        final int cntComment = msg.getData().getInt("cnt_comment");
                        final int cntLike = msg.getData().getInt("cnt_like");
                        final int cntRelative = msg.getData().getInt("cnt_relative_thread");
                        String showTipMsg = msg.getData().getString("display_text");
                        if (!TextUtils.isEmpty(showTipMsg)) {
                            tvNewMsg.setText(showTipMsg);
                            tvNewMsg.setVisibility(View.VISIBLE);
                            tvNewMsg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The three counts go to MyDynamicActivity as extras, and the
                                    // tip hides once it has been tapped.
                                    Intent intent = new Intent(context, MyDynamicActivity.class);
                                    intent.putExtra("cntRelative", cntRelative);
                                    intent.putExtra("cntComment", cntComment);
                                    intent.putExtra("cntLike", cntLike);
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

    // Loads the top topics into the pager adapter and restarts the 5000 ms auto-advance. The tip
    // and pager are shown only when there are topics, and the pager is hidden for an empty list or
    // a false result. A failure is reported to Sentry and calls loadEnd.
    private void getTopicList() {
        HttpRequestHelper.getInstance(context).getTopicTopList(new AsyncHttpResponseHandler() {
            @Override
            public void onRetry(int retryNo) {
                if (Preferences.DEBUG) {
                    System.out.println("retryNo:" + retryNo);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                listView.onRefreshComplete();
                try {
                    com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(new JSONObject(new String(responseBody)));
                    if (msg.isResult()) {
                        topicPagerAdapter.setTopics(Topic.getTopics(msg.getDataArray()));
                        handler.removeMessages(0);
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, 5000);
                        if (topicPagerAdapter.getCount() == 0) {
                            viewPager.setVisibility(View.GONE);
                        } else {
                            llTopicTip.setVisibility(View.VISIBLE);
                            viewPager.setVisibility(View.VISIBLE);
                        }
                    } else {
                        viewPager.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                Utility.sendErrorToSentry(context, error);
                loadEnd();
            }
        });
    }

    // Does nothing while isLoading is set. Otherwise it passes loadStart false for the first page
    // (current page 0) and true for later pages, then requests the page for the current type.
    private void getList() {
        if (!isLoading) {
            if (page.getCurrentPage() == 0) {
                loadStart(false);
            } else {
                loadStart(true);
            }
            HttpRequestHelper.getInstance(context).getThreadList(type, page, new AsyncHttpResponseHandler() {
                @Override
                public void onRetry(int retryNo) {
                    if (Preferences.DEBUG) {
                        System.out.println("retryNo:" + retryNo);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        loadEnd();
                        listView.onRefreshComplete();
                        com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(getJsonObject(responseBody));
                        if (msg.isResult()) {
                            // The page and the rows change only when the server reports success.
                            // A refresh replaces all rows; any other load appends the new page to
                            // the existing rows.
                            page.initPage(Thread.getPage(msg.getData()));
                            if (page.isRefresh()) {
                                adapter.clear();
                                adapter.refresh(page.getList());
                            } else {
                                adapter.loadMore(page.getList());
                            }
                        }
                        // With no rows, the list is swapped for the no-data image. ic_no_data2 is
                        // set only for code "000"; any other code keeps the image that was there
                        // before.
                        if (adapter.getCount() == 0) {
                            if (msg.getCode().equals("000")) {
                                vNoData.setImageResource(R.drawable.ic_no_data2);
                            }
                            vNoData.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                        // This check runs after the empty check and overrides it. When topics
                        // exist the list stays visible even with no rows, so the header pager can
                        // still be seen.
                        if (topicPagerAdapter.getCount() > 0) {
                            vNoData.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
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
                    // With no rows, a failure shows the ic_no_data1 image in place of the list.
                    // With rows, the rows stay and only a toast appears. loadEnd comes last in
                    // both cases.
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

    // Stores the limit and starts a pull-to-refresh from the top. Unlike refresh, it does not
    // check listView, so it must only be called after onCreateView.
    public void changeLimit(Limit limit) {
        this.limit = limit;
        listView.getRefreshableView().setSelection(0);
        listView.setRefreshing();
    }

    // Before onCreateView has set listView, this does nothing. Afterwards it scrolls to the top
    // and starts a refresh, which resets paging and reloads the list and the topics.
    public void refresh() {
        if (listView != null) {
            listView.getRefreshableView().setSelection(0);
            listView.setRefreshing();
        }
    }

    // Public entry point that requests the unread tip again.
    public void getMsg() {
        getNewMsgTip();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked. Any result with is_like true marks the row at
        // clickPosition as liked, and super runs only when data is not null.
        boolean isLike;
        if (data != null) {
            isLike = data.getBooleanExtra("is_like", false);
            if (isLike) {
                adapter.setLike(clickPosition);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Scrolls to the top without loading anything.
    public void setPostion() {
        listView.getRefreshableView().setSelection(0);
    }

    @Override
    public void onResume() {
        // Restarts the pager's auto-advance. onPause removes every message, so both timers stop
        // while the fragment is paused.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(0, 5000);
        }
        // onPageStart here is paired with onPageEnd in onPause, and both use the same title
        // string.
        MobclickAgent.onPageStart(getString(R.string.title_side));
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getString(R.string.title_side));
        if (handler != null) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

        }
    }

    // what == 100 shows the menu again; any other message advances the topic pager
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 100 comes from the fling timer. Any other message advances the pager by one
            // and schedules the next advance 5000 ms later, so it repeats until message 0 is
            // removed by a touch, onPause or onDestroy.
            if (msg.what == 100) {
                intoView(vMenu);
            } else {
                handler.removeMessages(0);
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                handler.sendEmptyMessageDelayed(0, 5000);
            }
        }

    };

    @Override
    public void onStart() {
        super.onStart();
        // Sets the pull drawable on each start. onStart comes after onCreateView, so listView
        // already exists here.
        listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
    }
}
