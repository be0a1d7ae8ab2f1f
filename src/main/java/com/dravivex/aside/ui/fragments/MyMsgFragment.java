/*
 * Shows a list of Dynamic items, with an empty-state image chosen by type. Callers must call
 * setType before the view is created, because the image is picked only in onCreateView. Rows are
 * then pushed in through refresh.
 */
package com.dravivex.aside.ui.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.dravivex.aside.BaseFragment;
import com.dravivex.aside.R;
import com.dravivex.aside.adapter.DynamicAdapter;
import com.dravivex.aside.entity.Dynamic;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class MyMsgFragment extends BaseFragment {

    private DynamicAdapter adapter;

    private ListView listView;

    /**
     * Read only in onCreateView. Values other than 0 and 1 leave the layout's own image.
     */
    private int type = 0;// 0=我的发帖 1=我的回帖

    private ImageView vNoData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the fragment's own layout file decides the sizes.
        View view = inflater.inflate(R.layout.activity_dynamic_list, null);
        listView = (ListView) view.findViewById(R.id.lv_timeline);
        vNoData = (ImageView) view.findViewById(R.id.v_no_data);
        if (type == 0) {
            vNoData.setImageResource(R.drawable.ic_no_mypost);
        }

        if (type == 1) {
            vNoData.setImageResource(R.drawable.ic_no_myjoin);
        }
        adapter = new DynamicAdapter(context);
        listView.setAdapter(adapter);
        return view;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * This must be called after onCreateView, because adapter is created there. A null list leaves
     * the adapter's old rows in place and shows the empty state; a list with rows shows the list.
     */
    public void refresh(ArrayList<Dynamic> list) {
        // An empty list is still passed to the adapter, then the empty-state image replaces the
        // list.
        if (list != null) {
            adapter.refresh(list);
            if (list.size() == 0) {
                listView.setVisibility(View.GONE);
                vNoData.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                vNoData.setVisibility(View.GONE);
            }
        } else {
            listView.setVisibility(View.GONE);
            vNoData.setVisibility(View.VISIBLE);
        }
    }
}
