/*
 * Shows a pull-to-refresh list of threads loaded page by page through
 * HttpRequestHelper.getThreadList, with an empty-state image that also acts as a retry button.
 * onCreate creates the Page that every load reads and updates, and onCreateView wires the list and
 * starts the first load. Pulling down, tapping the empty image and refresh() reset the page before
 * loading, while reaching the last row asks for the next page only when the page reports more. A
 * failed load is repeated once before an error is shown. A tapped row opens DetailActivity, and
 * onActivityResult marks that row liked when the result asks for it.
 */
package com.dravivex.aside.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dravivex.aside.BaseFragment;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.TimelineAdapter;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.Message;
import com.dravivex.aside.entity.Page;
import com.dravivex.aside.entity.Thread;
import com.dravivex.aside.ui.DetailActivity;
import com.dravivex.util.Utility;
import com.dravivex.widget.pulltorefresh.PullToRefreshBase;
import com.dravivex.widget.pulltorefresh.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

@SuppressLint("ValidFragment")
public class AsideFragment extends BaseFragment {

    private PullToRefreshListView listView;

    private View vLoading;
    private ImageView vNoData;

    private TimelineAdapter adapter;

    /**
     * Paging state shared by every load: initPage() resets it to the first page, and each
     * successful reply replaces it, which also decides between replacing and appending rows.
     */
    private Page<Thread> page;

    /**
     * Adapter index of the last opened row, read back in onActivityResult.
     */
    private int clickPosition = 0;

    /**
     * Counts failures since the last fully read reply; at 0 a failure repeats the request once,
     * and any higher value ends the load with the error view or a toast.
     */
    int retry = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView, so the listeners and the first getList always find a
        // page.
        page = new Page<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, null);


        vLoading = view.findViewById(R.id.loading);
        vNoData = (ImageView) view.findViewById(R.id.v_no_data);

        // Restores the list, resets paging to the first page and loads again, so a tap on the
        // empty image retries from scratch.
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
        // The footer sits after the adapter rows, which is why onItemClick ignores positions past
        // the adapter count.
        listView.getRefreshableView().addFooterView(footer);

        // Blank labels leave the pull header with only its drawable, which onStart sets.
        listView.getLoadingLayoutProxy().setPullLabel("");
        listView.getLoadingLayoutProxy().setRefreshingLabel("");
        listView.getLoadingLayoutProxy().setReleaseLabel("");

        adapter = new TimelineAdapter(context);
        adapter.setIsTime(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // List positions are one ahead of adapter indices. For example, tapping position 3
                // opens adapter item 2. The index is kept so onActivityResult marks the same item.
                // The footer row after the last item opens nothing.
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
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting to the first page makes the reply replace the rows instead of
                // appending to them.
                page.initPage();
                getList();
            }
        });
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // hasMore comes from the page of the last reply; when it is false no request is
                // sent and only a toast appears.
                if (page.hasMore()) {
                    getList();
                } else {
                    showToastCenter("没有更多新内容啦，请稍后再来看!");
                }
            }
        });

        // The first load runs as the view is built, and the loading view stays until a reply or
        // the final failure hides it.
        vLoading.setVisibility(View.VISIBLE);
        getList();

        return view;
    }

    /**
     * 刷新
     */
    public void refresh() {
        // listView is null until onCreateView has run, so an early call does nothing; jumping to
        // the top first keeps the refreshing header in view.
        if (listView != null) {
            listView.getRefreshableView().setSelection(0);
            listView.setRefreshing();
        }
    }

    private void getList() {
        // Only one request runs at a time: while isLoading is set the call is dropped, so repeated
        // last-row callbacks do not stack requests.
        if (isLoading) {
            return;
        }

        // Page 0 means a first-page load, which passes false to loadStart; later pages pass true.
        if (page.getCurrentPage() == 0) {
            loadStart(false);
        } else {
            loadStart(true);
        }
        HttpRequestHelper.getInstance(context).getThreadList("", page, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The load is ended before parsing, so a later getList is not blocked even
                    // when parsing throws.
                    loadEnd();
                    listView.onRefreshComplete();
                    Message msg = new Message(getJsonObject(responseBody));
                    if (msg.isResult()) {
                        // Page state and rows change only when the response result flag is set.
                        page.initPage(Thread.getPage(msg.getData()));
                        if (page.isRefresh()) {
                            adapter.refresh(page.getList());
                        } else {
                            adapter.loadMore(page.getList());
                        }
                    }

                    // An empty adapter after the reply, whether the result flag was unset or the
                    // page held no rows, swaps the list for the empty image; only code "000"
                    // changes the image to ic_no_data2.
                    if (adapter.getCount() == 0) {

                        if (msg.getCode().equals("000")) {
                            vNoData.setImageResource(R.drawable.ic_no_data2);
                        }

                        vNoData.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    vLoading.setVisibility(View.GONE);
                    // Reset only once the reply has been read through, so a reply that cannot
                    // be read is retried once, as a failure is.
                    retry = 0;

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

                // Trace: the first failure finds retry 0, clears isLoading so the repeated getList
                // is not dropped, and sets retry to 1; a second failure takes the else branch and
                // shows the error.
                if (retry == 0) {
                    isLoading = false;
                    getList();
                    retry++;
                } else {
                    // On the final failure the spinner stops and the error depends on content: an
                    // empty list gets ic_no_data1 in its place, a filled list keeps its rows and
                    // shows a toast.
                    listView.onRefreshComplete();

                    if (adapter.getCount() == 0) {
                        vNoData.setImageResource(R.drawable.ic_no_data1);
                        vNoData.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        showToast(getString(R.string.network_error));
                    }

                    vLoading.setVisibility(View.GONE);
                    loadEnd();
                }
            }
        });

    }

    /**
     * 设置列表到顶部
     */
    public void setPostion() {
        // Scrolls to the first row without starting a load, unlike refresh().
        listView.getRefreshableView().setSelection(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is null when the detail screen closes without a result intent, and then no row is
        // marked.
        if (data != null) {
            boolean isLike = data.getBooleanExtra("is_like", false);
            if (isLike) {
                adapter.setLike(clickPosition);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set on every start, after onCreateView has assigned listView.
        listView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ptr_down));
    }


}
