/*
 * Lists threads fetched page by page through HttpRequestHelper.getMyThreadList in a
 * pull-to-refresh list. A pull reinitialises the shared Page and reloads. Reaching the last row
 * loads the next page while Page reports more. Each reply either replaces the adapter contents or
 * extends them, depending on Page.isRefresh(). Tapping a row opens DetailActivity for a result,
 * and a returned like flag is applied to the row remembered in clickPosition. A reply that leaves
 * the adapter empty swaps the list for a placeholder image, and tapping that image starts a new
 * refresh.
 */
package com.dravivex.aside.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dravivex.aside.BaseActivity;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.TimelineAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.entity.Thread;
import com.dravivex.util.ExitApplication;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

public class MyPostActivity extends BaseActivity {
    private PullToRefreshListView listView;
    private TimelineAdapter adapter;
    /**
     * Paging state shared by the refresh, load-more and reply handlers: getList passes it with the
     * request, and the reply writes the new page back into it.
     */
    private Page<Thread> page;
    ImageView vNoData;
    /**
     * Adapter index of the last tapped row, kept so onActivityResult marks that same item liked.
     */
    private int clickPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list);
        ExitApplication.getInstance().addActivity(this);
        setTitle("我分享的");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        page = new Page<Thread>();

        // Placeholder shown instead of the list when a reply leaves the adapter empty; tapping it
        // shows the list again and puts it into its refreshing state.
        vNoData = (ImageView) findViewById(R.id.v_no_data);
        vNoData.setImageResource(R.drawable.ic_no_post);
        vNoData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.setVisibility(View.VISIBLE);
                vNoData.setVisibility(View.GONE);
                listView.setRefreshing();
            }
        });

        listView = (PullToRefreshListView) findViewById(R.id.lv_timeline);
        // Blank labels leave only the drawable set below in the pull header.
        listView.getLoadingLayoutProxy().setPullLabel("");
        listView.getLoadingLayoutProxy().setRefreshingLabel("");
        listView.getLoadingLayoutProxy().setReleaseLabel("");
        listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
        // The inherited footer becomes the row after the last adapter item, which the click
        // handler skips.
        listView.getRefreshableView().addFooterView(footer);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                // The first row of the list is not an adapter item, so it is ignored and the rest
                // shift down by one. Tapping position 3 opens adapter item 2. The footer row after
                // the last item is ignored too.
                if (position != 0 && position <= adapter.getCount()) {
                    clickPosition = position - 1;
                    Intent intent = new Intent(context, DetailActivity.class);
                    intent.putExtra("thread", adapter.getItem(position - 1));
                    startActivityForResult(intent, 0);
                }
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The Page is reinitialised before requesting, so a pull starts from the state
                // initPage() sets instead of continuing from the last loaded page.
                page.initPage();
                getList();
            }
        });
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Load-more only requests while Page reports more; otherwise a centred toast says
                // nothing new is left, and no request is made.
                if (page.hasMore()) {
                    getList();
                } else {
                    showToastCenter("没有更多新内容啦，请稍后再来看!");
                }
            }
        });
        adapter = new TimelineAdapter(context);
        listView.setAdapter(adapter);
        // The inherited loading dialog covers the first load started right below.
        loadingDialog.show();
        getList();
    }

    private void getList() {
        // Nothing is requested while the inherited isLoading flag is set, so a pull and a
        // load-more do not overlap. loadStart gets false for the first page and true for later
        // ones.
        if (!isLoading) {
            if (page.getCurrentPage() == 0) {
                loadStart(false);
            } else {
                loadStart(true);
            }
            HttpRequestHelper.getInstance(context).getMyThreadList(page, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Loading state and the pull indicator end before parsing, so a body that
                    // fails to parse still ends them.
                    loadEnd();
                    listView.onRefreshComplete();
                    try {
                        Message msg = new Message(new JSONObject(new String(responseBody)));
                        if (msg.isResult()) {
                            page.initPage(Thread.getPage(msg.getData()));
                        } else {
                            // No items, so the last page is not appended again.
                            page.initPage(null);
                        }
                        // isRefresh() decides whether the new page replaces the adapter contents
                        // or is appended after them.
                        if (page.isRefresh()) {
                            adapter.refresh(page.getList());
                        } else {
                            adapter.loadMore(page.getList());
                        }
                        // An empty adapter swaps the list for the placeholder; a non-empty reply
                        // does not switch them back.
                        if(adapter.getCount() == 0) {
                            listView.setVisibility(View.GONE);
                            vNoData.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    error.printStackTrace();
                    // The error goes to Utility.sendErrorToSentry and a network-error toast is
                    // shown; Page and adapter keep their contents.
                    Utility.sendErrorToSentry(context, error);
                    showToast(getString(R.string.network_error));
                    listView.onRefreshComplete();
                    loadEnd();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a returned Intent is handled; is_like true marks the item at clickPosition liked in
        // the adapter.
        if (data != null) {
            boolean isLike = data.getBooleanExtra("is_like", false);
            if (isLike) {
                adapter.setLike(clickPosition);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        // Umeng analytics session tracking, paired with the call in onPause.
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }
}
