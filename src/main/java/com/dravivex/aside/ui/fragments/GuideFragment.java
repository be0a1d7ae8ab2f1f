/*
 * Shows one page of a two-page guide, chosen by position and by whether type is typeFirstUse or
 * any other value, which gets the update images. Position 0 shows only an image. Any other
 * position also shows the enter button, and tapping the button or the image opens MainActivity and
 * finishes the hosting activity.
 */
package com.dravivex.aside.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dravivex.aside.BaseFragment;
import com.dravivex.aside.R;
import com.dravivex.aside.ui.MainActivity;

@SuppressLint("ValidFragment")
public class GuideFragment extends BaseFragment {
    private int position;
    /**
     * Values compared with type. Only typeFirstUse selects the first-use images; every other type
     * shows the update images.
     */
    public static int typeFirstUse = 0;
    public static int typeUpdate = 1;
    private int type;
    private ImageView iv;
    private ImageView ivEntry;

    /**
     * position 0 is the first page; any other value is treated as the last page.
     */
    public GuideFragment(int postion, int type) {
        this.position = postion;
        this.type = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Shared by the image and the enter button of the last page. It starts MainActivity before
     * finishing the guide's activity.
     */
    OnClickListener click = new OnClickListener() {

        @Override
        public void onClick(View v) {
            startActivity(new Intent(context, MainActivity.class));
            getActivity().finish();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start, null);
        iv = (ImageView) view.findViewById(R.id.iv);
        ivEntry = (ImageView) view.findViewById(R.id.iv_enter);
        if (typeFirstUse == type) {
            if (position == 0) {
                iv.setImageResource(R.drawable.guide_1);
                ivEntry.setVisibility(View.GONE);
            } else {
                iv.setImageResource(R.drawable.guide_2);
                ivEntry.setVisibility(View.VISIBLE);
                iv.setOnClickListener(click);
                ivEntry.setOnClickListener(click);
            }
        } else {
            if (position == 0) {
                iv.setImageResource(R.drawable.update_guide1);
                ivEntry.setVisibility(View.GONE);
            } else {
                iv.setImageResource(R.drawable.update_guide2);
                ivEntry.setVisibility(View.VISIBLE);
                iv.setOnClickListener(click);
                ivEntry.setOnClickListener(click);
            }
        }

        return view;
    }
}
