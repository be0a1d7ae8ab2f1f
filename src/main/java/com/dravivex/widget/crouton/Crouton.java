package com.dravivex.widget.crouton;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivex.aside.R;

/**
 * A tip bar over the top of an activity's content: an icon and a message, shown for some seconds
 * or until hide(). A tap on it goes to the given click listener.
 */
public class Crouton {

	private Activity mActivity;
	private View mView;
	private int mSeconds;

	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	public Crouton(Activity activity, CharSequence text, int iconRes, int seconds, View.OnClickListener listener) {
		mActivity = activity;
		mSeconds = seconds;
		mView = LayoutInflater.from(activity).inflate(R.layout.crouton_custom_view, null);
		((TextView) mView.findViewById(R.id.tv_msg)).setText(text);
		((ImageView) mView.findViewById(R.id.iv_icon)).setImageResource(iconRes);
		mView.setOnClickListener(listener);
	}

	public void show() {
		if (mView.getParent() == null) {
			ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
			content.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
			mView.postDelayed(mHideRunnable, mSeconds * 1000L);
		}
	}

	public void hide() {
		mView.removeCallbacks(mHideRunnable);
		if (mView.getParent() != null) {
			((ViewGroup) mView.getParent()).removeView(mView);
		}
	}
}
