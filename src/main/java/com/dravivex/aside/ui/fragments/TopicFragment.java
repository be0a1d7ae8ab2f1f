package com.dravivex.aside.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.aside.BaseFragment;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.entity.Topic;
import com.dravivex.aside.topic.CreateTopicActivity;
import com.dravivex.aside.topic.TopicAdapter;
import com.dravivex.aside.topic.TopicTimelineActivity;
import com.dravivex.aside.ui.MyDynamicActivity;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * Topic list with an ad and new-message header, a floating create-topic menu that slides away
 * while scrolling down, and paged loading.
 */
public class TopicFragment extends BaseFragment {
    private PullToRefreshListView listView;
    private TopicAdapter adapter;
    private ImageView vNoData;
    private View vMenu, pageView, vLoading;
    private TextView tvNewMsg;
    private Page<Topic> page;
    private ViewPager viewPager;
    private int mLastFirstVisibleItem = 0;
    private boolean canScroll = true;
    /**
     * Counts ticks of message 10 and is handed to adapter.changeText every 5 seconds.
     */
    private int index = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new Page<>();
        // Starts at the first page so the first getList is a fresh load.
        page.initPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic_list, null);
        // Must run before addHeaderView below, which needs pageView already inflated.
        initAdHeader(inflater);
        vMenu = view.findViewById(R.id.v_menu);
        vMenu.setVisibility(View.VISIBLE);
        vMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CreateTopicActivity.class);
                startActivity(intent);
            }
        });
        listView = (PullToRefreshListView) view.findViewById(R.id.lv_topic);
        listView.getRefreshableView().addHeaderView(pageView);
        listView.getRefreshableView().addFooterView(footer);
        listView.getLoadingLayoutProxy().setPullLabel("");
        listView.getLoadingLayoutProxy().setRefreshingLabel("");
        listView.getLoadingLayoutProxy().setReleaseLabel("");
        vLoading = view.findViewById(R.id.loading);
        vNoData = (ImageView) view.findViewById(R.id.v_no_data);
        vNoData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("onClick!");
                // Tapping the empty-state image shows the list and spinner again and reloads from
                // the first page.
                listView.setVisibility(View.VISIBLE);
                vLoading.setVisibility(View.VISIBLE);
                page.initPage();
                getList();
                vNoData.setVisibility(View.GONE);
            }
        });
        adapter = new TopicAdapter(context);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions 0 and 1 are header rows, pageView among them, so position 2 is adapter
                // item 0 and taps on the headers and on the footer row are ignored.
                if (position >= 2 && position - 2 < adapter.getCount()) {
                    Intent intent = new Intent(context,
                            TopicTimelineActivity.class);
                    intent.putExtra("topic", adapter.getItem(position - 2));
                    startActivityForResult(intent, 0);
                }
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                page.initPage();
                getList();
            }
        });

        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // Past the last page nothing happens.
                if (page.hasMore())
                    getList();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Every scroll state change pushes the pending message 100 back, so the menu
                // slides back in 2 seconds after the last change.
                if (handler.hasMessages(100))
                    handler.removeMessages(100);
                handler.sendEmptyMessageDelayed(100, 2000);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A larger first visible item means scrolling down, which hides the menu;
                // scrolling up shows it; an equal value leaves it as is.
                if (firstVisibleItem > mLastFirstVisibleItem) {
                    hideView(vMenu);
                } else if (firstVisibleItem < mLastFirstVisibleItem) {
                    intoView(vMenu);
                }
                mLastFirstVisibleItem = firstVisibleItem;
            }
        });
        getList();
        getNewMsgTip();
        return view;
    }

    private void hideView(final View view) {
        // canScroll is false while either slide runs, so no new slide starts mid-animation; the
        // visibility change waits until the animation ends.
        if (canScroll && view.getVisibility() == View.VISIBLE) {
            Animation slideAnimation = AnimationUtils.loadAnimation(context,
                    R.anim.slide_down_out_menu);
            view.startAnimation(slideAnimation);
            slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    canScroll = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(
                        Animation animation) {
                    canScroll = true;
                    view.setVisibility(View.GONE);
                }
            });
        }
    }

    private void intoView(final View view) {
        // Only a GONE menu slides in; canScroll guards it as in hideView.
        if (canScroll && view.getVisibility() == View.GONE) {
            Animation slideAnimation = AnimationUtils.loadAnimation(context,
                    R.anim.slide_down_in_menu);
            view.startAnimation(slideAnimation);
            slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    canScroll = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(
                        Animation animation) {
                    canScroll = true;
                    view.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 10:
                    // Dropping any pending 10 before re-posting keeps a single 5-second chain,
                    // even though each successful getList posts another 10.
                    handler.removeMessages(10);
                    index++;
                    adapter.changeText(index);
                    handler.sendEmptyMessageDelayed(10, 5000);
                    break;
                case 100:
                    // Posted with a delay from onScrollStateChanged to bring the menu back once
                    // scrolling has settled.
                    intoView(vMenu);
                    break;
            }
        }
    };

    private void initAdHeader(LayoutInflater inflater) {
        pageView = inflater.inflate(R.layout.ad_viewpager, null);
        pageView.setBackgroundResource(R.color.timeline_bg);
        tvNewMsg = (TextView) pageView.findViewById(R.id.tv_new_msg);
        viewPager = (ViewPager) pageView.findViewById(R.id.topic_pager);
        // The pager stays hidden but still gets the banner ad height.
        viewPager.setVisibility(View.GONE);
        viewPager.getLayoutParams().height = Utility.getBannerAdHeight(context);
    }

    /**
     * Public entry for refreshing the new-message tip from outside the fragment.
     */
    public void getMsg() {
        getNewMsgTip();
    }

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
                        // An empty display_text hides the tip. The three counts go to
                        // MyDynamicActivity only when the tip is tapped, and tapping hides it.
                        if (!TextUtils.isEmpty(showTipMsg)) {
                            tvNewMsg.setText(showTipMsg);
                            tvNewMsg.setVisibility(View.VISIBLE);
                            tvNewMsg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, MyDynamicActivity.class);
                                    intent.putExtra("cntRelative", cntRelative);
                                    intent.putExtra("cntComment", cntComment);
                                    intent.putExtra("cntLike", cntLike);
                                    context.startActivity(intent);
                                    tvNewMsg.setVisibility(View.GONE);
                                }
                            });
                        } else
                            tvNewMsg.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed tip request leaves the tip as it was.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    private void getList() {
        if (isLoading)
            return;

        // Page 0 means a fresh load and any later page a load-more; loadStart is told which.
        if (page.getCurrentPage() == 0) {
            loadStart(false);
        } else {
            loadStart(true);
        }
        HttpRequestHelper.getInstance(context).getTopicList(page,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        // loadEnd runs before the try so the loading flag clears even when parsing
                        // throws.
                        loadEnd();
                        try {

                            listView.onRefreshComplete();
                            loadEnd();
                            com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(
                                    getJsonObject(responseBody));
                            if (msg.isResult()) {
                                page.initPage(Topic.getPage(msg.getData()));
                                if (page.isRefresh()) {
                                    adapter.refresh(page.getList());
                                } else {
                                    adapter.loadMore(page.getList());
                                }
                            }
                            // Rows present start the message-10 ticker, unless the fragment is gone
                            // by the time the reply comes; an empty list shows the ic_no_data2
                            // image.
                            if (adapter.getCount() == 0) {
                                vNoData.setImageResource(R.drawable.ic_no_data2);
                                vNoData.setVisibility(View.VISIBLE);
                            } else {
                                if (isAdded())
                                    handler.sendEmptyMessage(10);
                                vNoData.setVisibility(View.GONE);
                            }
                            vLoading.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A reply that cannot be read ends the load as a failure does.
                            onFailure(statusCode, headers, responseBody, e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        error.printStackTrace();
                        listView.onRefreshComplete();
                        // Every failure shows ic_no_data1, with no retry; tapping the image
                        // reloads from the first page.
                        vNoData.setImageResource(R.drawable.ic_no_data1);
                        vNoData.setVisibility(View.VISIBLE);
                        vLoading.setVisibility(View.GONE);
                        loadEnd();
                    }

                });
    }

    @Override
    public void onStart() {
        super.onStart();
        listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
    }

    @Override
    public void onDestroy() {
        // Stops the message-10 ticker, which would otherwise keep reposting itself and hold the
        // fragment and its adapter.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
