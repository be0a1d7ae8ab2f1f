/*
 * Lists nearby places for one search tab and returns the chosen place to the hosting activity. The
 * tab arrives in the arguments built by getInstence. Each doGetPlace call fetches the current page
 * for that tab's keyword. The first page replaces the adapter's places and later pages are
 * appended, and scrolling to the bottom advances page until totalPage is reached. Tapping a row
 * puts the Place in the "poi" extra of a RESULT_OK result and finishes the activity.
 */
package com.dravivex.aside.poi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dravivex.aside.BaseFragment;
import com.dravivex.aside.R;
import com.dravivex.aside.common.HttpRequestHelper;
import com.dravivex.aside.entity.SearchTab;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceFragment extends BaseFragment {

	/**
	 * page is 0-based. totalPage counts the pages and starts at 1, the first page, until the
	 * server reports a total.
	 */
	private int page = 0;
	private SearchTab searchTab;
	private int totalPage = 1;
	private ListView listView;
	private PlaceAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// Without arguments searchTab stays null, so the fragment must be created through
		// getInstence before doGetPlace runs.
		if (bundle != null) {
			this.searchTab = (SearchTab) bundle
					.getSerializable("searchTab");
		}
		mAdapter = new PlaceAdapter(context);

	}

	public static PlaceFragment getInstence(SearchTab searchTab) {
		PlaceFragment placeFragment = new PlaceFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("searchTab", searchTab);
		placeFragment.setArguments(bundle);
		return placeFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview_standard, container,false);

		listView = (ListView) view.findViewById(R.id.listview);
		// The footer is added before setAdapter, which older ListView versions require.
		listView.addFooterView(footer);
		listView.setAdapter(mAdapter);
		// Stays hidden until the first successful response shows it.
		listView.setVisibility(View.GONE);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// getCount includes the footer while it is attached, so this is true once the
					// last row, footer included, is on screen. With totalPage 3, reaching the
					// bottom on page 1 loads page 2, and on page 2 nothing more is requested.
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						// The page only advances while the next one is below the server's
						// totalPage: pages run from 0 to totalPage - 1.
						if (page + 1 < totalPage) {
							page++;
							doGetPlace();
							footer.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Place place = mAdapter.getItem(position);
				// A null item for the tapped position cancels instead of returning a place.
				if (place != null) {
					Intent data = new Intent();
					data.putExtra("poi", place);
					getActivity().setResult(
							FragmentActivity.RESULT_OK,
							data);
				} else {
					getActivity().setResult(
							FragmentActivity.RESULT_CANCELED);
				}
				getActivity().finish();

			}
		});
		// Requests page 0 as soon as the view is built.
		doGetPlace();
		return view;
	}

	private void doGetPlace() {

		HttpRequestHelper.getInstance(context).getNearbyPoiList(page,searchTab.getKeyword(), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// The footer is hidden on each successful reply and shown again only when the next
				// page is requested.
				footer.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				try {
					POIinfo poiResult = new POIinfo(
							new JSONObject(new String(responseBody)));
					// The reply's total sets the bound that the scroll listener checks.
					totalPage = poiResult.getTotalPage();
					if (page == 0)
						mAdapter.refresh(poiResult.getPlaces());
					else
						mAdapter.loadMore(poiResult.getPlaces());
					// Fewer than 20 places in the adapter means one short page, so the footer is
					// dropped; for example, 12 places on page 0 remove it.
					if (mAdapter.getCount() < 20) {
						listView.removeFooterView(footer);
					}
				} catch (JSONException e) {
					// Malformed JSON is only printed, and the list keeps what it already had.
					e.printStackTrace();
				}
			}

			// Failure is ignored: the footer is left as it is and there is no retry.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {

			}
		});

	}
}
