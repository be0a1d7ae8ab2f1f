/*
 * Shows a pull-to-refresh, paged list of threads for one of two scopes chosen by the menu label,
 * loads pages over HTTP, and opens a thread's detail screen on tap. getList is the single loader,
 * and it returns at once while a load is in progress. Pull-to-refresh, a tap on the empty-state
 * image and reaching the last row all call it. The page object carries paging state between
 * requests and is rebuilt from each successful reply, which then replaces or extends the adapter
 * rows. Scrolling slides the menu out or in, and a delayed handler message slides it back two
 * seconds after scrolling stops.
 */
package com.dravivex.aside.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.dravivex.aside.adapter.TimelineAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.ui.DetailActivity;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

/**
 * 热门Fragment
 */
@SuppressLint("ValidFragment")
public class HotFragment extends BaseFragment {

    private PullToRefreshListView listView;
    private TimelineAdapter adapter;

    /**
     * Scope sent with every list request. The menu click flips it between 0 and 1 and sets the
     * label to match.
     */
    private int type;    //0：全国1：同城

    /**
     * Created in onCreate rather than with the view, so paging state belongs to the fragment. Each
     * successful reply rebuilds it through initPage.
     */
    private Page<com.dravivex.aside.entity.Thread> page;

    private View vLoading;
    /**
     * Its image depends on the outcome: ic_no_data2 for an empty reply with code "000", and
     * ic_no_data1 after a failure.
     */
    private ImageView vNoData;    //主题为空
    /**
     * Adapter index, not list position, of the last opened row. onActivityResult reads it back to
     * mark that row liked.
     */
    private int clickPosition = 0;

    /**
     * First visible position from the previous onScroll call, kept to tell the scroll direction.
     */
    private int mLastFirstVisibleItem = 0;

    /**
     * False while a menu slide animation runs, so hideView and intoView ignore calls until it
     * ends.
     */
    private boolean canScroll = true;

    private TextView vMenu;

    /**
     * Built with the no-argument constructor on the UI thread, so message 100 is handled on the
     * main looper and may touch views.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 100){
                intoView(vMenu);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new Page<com.dravivex.aside.entity.Thread>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, null);

        // 菜单
        vMenu = (TextView) view.findViewById(R.id.v_menu);
        vMenu.setVisibility(View.VISIBLE);
        vMenu.setText("全国");
        vMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a list loads the scope stays: the new scope's load would be dropped and
                // the old scope's rows shown under the new label.
                if (isLoading) {
                    return;
                }
                // With no rows the empty image is showing. The list and loading view come back and
                // paging is reset before the new scope loads.
                if (adapter.getCount() == 0) {
                    listView.setVisibility(View.VISIBLE);
                    vLoading.setVisibility(View.VISIBLE);
                    vNoData.setVisibility(View.GONE);
                    page.initPage();
                }
                if (type == 0) {
                    type = 1;
                    vMenu.setText("同城");
                } else {
                    type = 0;
                    vMenu.setText("全国");
                }
                refresh();
            }
        });

        // 加载中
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

        // 列表
        listView = (PullToRefreshListView) view.findViewById(R.id.lv_timeline);
        // The inherited footer row sits after the last item, which is why item clicks beyond the
        // adapter count are ignored.
        listView.getRefreshableView().addFooterView(footer);
        listView.getLoadingLayoutProxy().setPullLabel("");
        listView.getLoadingLayoutProxy().setRefreshingLabel("");
        listView.getLoadingLayoutProxy().setReleaseLabel("");
        adapter = new TimelineAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Click positions count one row ahead of the adapter items. clickPosition keeps
                // the adapter index so onActivityResult updates the same row. The footer row after
                // the last item opens nothing.
                if (position > adapter.getCount()) {
                    return;
                }
                clickPosition = position - 1;
                // The tapped Thread travels as the "thread" extra. Request code 0 brings the
                // detail screen's result back to onActivityResult.
                Intent intent = new Intent(context, DetailActivity.class);
                intent.putExtra("thread", adapter.getItem(position - 1));
                startActivityForResult(intent, 0);
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Paging is reset through initPage() before the reload.
                page.initPage();
                getList();
            }
        });
        listView.setOnLastItemVisibleListener(new com.dravivex.widget.pulltorefresh.PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Repeated last-row events during a load are harmless because getList returns
                // while isLoading is set. With no more pages a centered toast appears instead.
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
                // Every scroll state change drops the pending message and schedules a new one, so
                // the menu returns 2 s after the last change. A fling that starts at 0 s and
                // settles at 1.5 s shows the menu at 3.5 s.
                if(handler.hasMessages(100)){
                    handler.removeMessages(100);
                }
                handler.sendEmptyMessageDelayed(100, 2000);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Direction comes from the first visible position. Going from 3 to 5 hides the
                // menu, going from 5 to 4 shows it, and an unchanged position leaves it alone.
                if (firstVisibleItem > mLastFirstVisibleItem) {
                    hideView(vMenu);
                } else if (firstVisibleItem < mLastFirstVisibleItem) {
                    intoView(vMenu);
                }

                mLastFirstVisibleItem = firstVisibleItem;
            }
        });

        // First load on view creation, with the loading view shown until a reply arrives.
        vLoading.setVisibility(View.VISIBLE);
        getList();
        return view;
    }

    private void hideView(final View view){
        // Acts only on a visible menu with no slide running. The view becomes GONE when the
        // animation ends, which is what lets intoView act later.
        if(canScroll && view.getVisibility() == View.VISIBLE){
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_down_out_menu);
            view.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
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

    private void intoView(final View view){
        // Mirror of hideView: only a GONE menu slides in, and it is marked VISIBLE once the
        // animation ends.
        if(canScroll && view.getVisibility() == View.GONE){
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_down_in_menu);
            view.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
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

    public void refresh() {
        // listView exists only after onCreateView, so a call before that does nothing.
        if (listView != null) {
            // Jumps to the top first, then puts the list into its refreshing state.
            listView.getRefreshableView().setSelection(0);
            listView.setRefreshing();
        }
    }

    private void getList() {
        if (isLoading)
            return;
        // The flag passed to loadStart is false when the current page is 0 and true for any later
        // page.
        if (page.getCurrentPage() == 0)
            loadStart(false);
        else
            loadStart(true);

        HttpRequestHelper.getInstance(context).getHotThreadList(type, page, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
                try {
                    listView.onRefreshComplete();
                    loadEnd();

                    listView.onRefreshComplete();
                    com.dravivex.aside.entity.Message msg = new com.dravivex.aside.entity.Message(getJsonObject(responseBody));
                    // Only a successful result changes the page and the rows. A refreshed page
                    // replaces the adapter contents, and any other page is appended.
                    if (msg.isResult()) {
                        // The page is rebuilt from the reply, and its isRefresh result decides
                        // whether rows are replaced or appended.
                        page.initPage(com.dravivex.aside.entity.Thread.getPage(msg.getData()));
                        if (page.isRefresh()) {
                            adapter.clear();
                            adapter.refresh(page.getList());
                        } else
                            adapter.loadMore(page.getList());
                    }

                    if (adapter.getCount() == 0) {
                        // Code "000" with no rows swaps in ic_no_data2. Any other code keeps
                        // whatever image the view already had.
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
            public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // Errors are reported through Utility to Sentry before the views change.
                Utility.sendErrorToSentry(context,error);
                listView.onRefreshComplete();
                vLoading.setVisibility(View.GONE);
                // Rows already on screen stay, and only a toast reports the error. With no rows
                // the list is swapped for the ic_no_data1 image, and a tap on it retries.
                if (adapter.getCount() == 0) {
                    vNoData.setImageResource(R.drawable.ic_no_data1);
                    vNoData.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else
                    showToast(getString(R.string.network_error));
                loadEnd();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result skips both the like update and the super call.
        if(data != null){
            boolean isLike = data.getBooleanExtra("is_like", false);
            if(isLike){//更新点赞
                // Marks only the row recorded in clickPosition. A false or missing "is_like"
                // leaves all rows unchanged.
                adapter.setLike(clickPosition);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Scrolls to the top without reloading, unlike refresh.
     */
    public void setPostion() {
        listView.getRefreshableView().setSelection(0);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Set again on each start.
        listView.getLoadingLayoutProxy().setLoadingDrawable(
                getResources().getDrawable(R.drawable.ptr_down));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics page timing opens here and closes in onPause under the same title string.
        MobclickAgent.onPageStart(getString(R.string.title_hot2));
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getString(R.string.title_hot2));
    }

}
