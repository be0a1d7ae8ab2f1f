/*
 * Shows the topic index: a pull-to-refresh list of topic rows under a header view. The header
 * holds a banner pager (kept hidden), search and create-topic buttons, and a new-message tip. The
 * rows are grouped into followed, recommended and all sections. getList fetches every section in
 * one request and rebuilds the adapter, while getNewMsgTip, reached through getMsg, fetches unread
 * counts for the tip. A UI-thread handler calls intoView on message 100 and, on message 10,
 * advances a counter passed to adapter.changeText and reschedules itself every five seconds. The
 * list starts hidden behind the loading view and becomes visible only after a reply with rows.
 */
package com.dravivex.aside.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravivex.aside.BaseFragment;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.IndexTopic;
import com.dravivex.aside.entity.Topic;
import com.dravivex.aside.topic.CreateTopicActivity;
import com.dravivex.aside.topic.IndexTopicAdapter;
import com.dravivex.aside.topic.SearchTopicListActivity;
import com.dravivex.aside.topic.TopicTimelineActivity;
import com.dravivex.aside.ui.MyDynamicActivity;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;

public class IndexTopicFragment extends BaseFragment {
    private PullToRefreshListView listView;

    private IndexTopicAdapter adapter;


    private View vMenu;
    private View btnSearch;
    private View llSearchView;
    /**
     * Header view inflated by initAdHeader. It must exist before onCreateView adds it to the list.
     */
    private View pageView;
    private TextView tvNewMsg;
    private ViewPager viewPager;

    private View vLoading;
    private ImageView vNoData;    // 贴子为空

    /**
     * First visible position from the previous onScroll call, kept to tell the scroll direction.
     */
    private int mLastFirstVisibleItem = 0;

    /**
     * False while a menu slide runs, kept for hideView and intoView.
     */
    private boolean canScroll = true;

    /**
     * Tick counter for message 10. Each tick raises it by one and hands it to adapter.changeText,
     * and nothing here resets it.
     */
    private int index = 0;

    @SuppressLint("HandlerLeak") Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    intoView(vMenu);
                    break;
                case 10:
                    // Removing any pending 10 before re-sending keeps at most one tick queued, so
                    // ticks stay 5 s apart. After three ticks changeText has received 1, 2 and 3.
                    handler.removeMessages(10);
                    index++;
                    adapter.changeText(index);
                    handler.sendEmptyMessageDelayed(10, 5000);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_index_topic_list, null);

        // Must run before the header is added below, since it creates pageView.
        initAdHeader(inflater);

        // 列表
        listView = (PullToRefreshListView) view.findViewById(R.id.lv_timeline);
        // Header and footer go in before setAdapter, because older ListView versions reject
        // headers added after an adapter is set.
        listView.getRefreshableView().addHeaderView(pageView);
        listView.getRefreshableView().addFooterView(footer);
        listView.getLoadingLayoutProxy().setPullLabel("");
        listView.getLoadingLayoutProxy().setRefreshingLabel("");
        listView.getLoadingLayoutProxy().setReleaseLabel("");
        // Stays hidden until a reply with rows, when getList's success path makes it visible.
        listView.setVisibility(View.GONE);

        // 加载中
        vLoading = view.findViewById(R.id.loading);
        vLoading.setVisibility(View.VISIBLE);

        // 没有数据
        vNoData = (ImageView) view.findViewById(R.id.v_no_data);
        vNoData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry from the empty image: the list and loading view reappear, then every
                // section reloads.
                listView.setVisibility(View.VISIBLE);
                vLoading.setVisibility(View.VISIBLE);
                vNoData.setVisibility(View.GONE);
                getList();
            }
        });

        adapter = new IndexTopicAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions 0 and 1 are the list's leading row and pageView, so position 2 is
                // adapter item 0. That item's read count is changed before the topic screen opens.
                if(position >= 2){
                    Intent intent = new Intent(context, TopicTimelineActivity.class);
                    intent.putExtra("topic", adapter.getItem(position - 2));
                    adapter.changeReadCnt(position - 2);
                    startActivityForResult(intent, 0);
                }
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // No page reset here, because each load fetches the whole index.
                getList();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Every scroll state change reschedules message 100, so it fires 2 s after the
                // last change.
                if (handler.hasMessages(100)) {
                    handler.removeMessages(100);
                }
                handler.sendEmptyMessageDelayed(100, 2000);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Moving to a larger first visible position calls hideView and a smaller one calls
                // intoView. An unchanged position does nothing.
                if (firstVisibleItem > mLastFirstVisibleItem) {
                    hideView(vMenu);
                } else if (firstVisibleItem < mLastFirstVisibleItem) {
                    intoView(vMenu);
                }

                mLastFirstVisibleItem = firstVisibleItem;
            }
        });

        getList();
        return view;
    }

    private void hideView(final View view) {
    }

    private void intoView(final View view) {
    }

    private void initAdHeader(final LayoutInflater inflater) {
        pageView = inflater.inflate(R.layout.ad_viewpager, null);
        pageView.setBackgroundResource(R.color.timeline_bg);

        tvNewMsg = (TextView) pageView.findViewById(R.id.tv_new_msg);

        // Banner
        viewPager = (ViewPager) pageView.findViewById(R.id.topic_pager);
        viewPager.setVisibility(View.GONE);
        // Banner height comes from Utility.getBannerAdHeight and is written into the existing
        // layout params before layout.
        viewPager.getLayoutParams().height = Utility.getBannerAdHeight(context);

        llSearchView = pageView.findViewById(R.id.ll_search_view);
        btnSearch = pageView.findViewById(R.id.btn_search_topic);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, SearchTopicListActivity.class));
            }
        });

        View btnCreateTopic = pageView.findViewById(R.id.btn_create_topic);
        btnCreateTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CreateTopicActivity.class);
                startActivity(intent);

            }
        });

    }

    public void getMsg() {
        // Public entry point for refreshing the new-message tip.
        getNewMsgTip();
    }

    private void getNewMsgTip() {
        HttpRequestHelper.getInstance(context).getUnreadComment(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(getJsonObject(responseBody));
                    if (msg.isResult()) {
                        // All three counts are read before the tip is shown, and a tap on the tip
                        // carries them to MyDynamicActivity as extras.
                        final int cntComment = msg.getData().getInt("cnt_comment");
                        final int cntLike = msg.getData().getInt("cnt_like");

                        final int cntRelative = msg.getData().getInt("cnt_relative_thread");
                        String showTipMsg = msg.getData().getString("display_text");
                        // A non-empty display_text shows the tip. An empty or null one hides it.
                        if(!TextUtils.isEmpty(showTipMsg)){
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
                                    // The tip hides after opening the screen and stays hidden
                                    // until a later reply brings text.
                                    tvNewMsg.setVisibility(View.GONE);
                                }
                            });
                        }else{
                            tvNewMsg.setVisibility(View.GONE);
                        }

                    }
                } catch (Exception e) {
                    // Any exception while reading the reply is only printed, leaving the tip as it
                    // was.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * One request returns three sections. The followed section goes through refresh (an empty one
     * when it is missing), then the recommended and all sections are appended in that order. The
     * values 2 and 3 are passed to the adapter with those two sections.
     */
    private void getList() {
        // Returns while isLoading is set, so overlapping requests are not started.
        if (isLoading) return;
        HttpRequestHelper.getInstance(context).getIndexTopicList(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
                loadEnd();
                try {
                    listView.onRefreshComplete();
                    loadEnd();

                    com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(getJsonObject(responseBody));
                    // Rows change only when the reply reports success. Otherwise the current rows
                    // are kept and only the visibility checks below run.
                    if (msg.isResult()) {
                        IndexTopic allTopic = IndexTopic.getAllTopic(msg.getData());
                        IndexTopic recommendTopic = IndexTopic.getRecommendTopic(msg.getData());
                        IndexTopic followTopic = IndexTopic.getFollowTopic(msg.getData());
                        if (followTopic != null) {
                            adapter.refresh(followTopic.getTopics(), followTopic.getTitle(), followTopic.isHasMore());
                        } else {
                            // Without a followed section the rows still start afresh.
                            adapter.refresh(new ArrayList<Topic>(), null, false);
                        }
                        if (recommendTopic != null) {
                            adapter.loadMore(recommendTopic.getTopics(), recommendTopic.getTitle(), 2, recommendTopic.isHasMore());
                        }
                        if (allTopic != null) {
                            adapter.loadMore(allTopic.getTopics(), allTopic.getTitle(), 3, allTopic.isHasMore());
                        }

                    }

                    // The search row follows the list. Both are hidden behind the ic_no_data2
                    // image when the sections produced no rows, and both are shown otherwise.
                    if (adapter.getCount() == 0) {
                        vNoData.setImageResource(R.drawable.ic_no_data2);
                        vNoData.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        llSearchView.setVisibility(View.GONE);
                    } else {
                        vNoData.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        llSearchView.setVisibility(View.VISIBLE);
                    }
                    vLoading.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A reply that cannot be read ends the load as a failure does.
                    onFailure(statusCode, headers, responseBody, e);
                }
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                listView.onRefreshComplete();
                // Unlike the success path, any failure hides the list and search row even when
                // rows were loaded earlier. The ic_no_data1 image is left as the retry target.
                vNoData.setImageResource(R.drawable.ic_no_data1);
                vNoData.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                llSearchView.setVisibility(View.GONE);
                vLoading.setVisibility(View.GONE);
                loadEnd();
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
        // Set again on each start.
        listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
    }

    @Override
    public void onResume() {
        // Analytics page timing opens here and closes in onPause under the same title string.
        MobclickAgent.onPageStart(getString(R.string.title_topic));
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getString(R.string.title_topic));
    }
}
