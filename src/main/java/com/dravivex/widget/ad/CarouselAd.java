package com.dravivex.widget.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivex.aside.R;
import com.dravivex.aside.common.Constants;
import com.dravivex.aside.common.IntentUriExtract;
import com.dravivex.aside.entity.Ad;
import com.dravivex.aside.ui.BrowserActivity;
import com.dravivex.util.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The banner header of the find list: a pager of ad images with their title and a dot per ad,
 * above the new-message tip (tv_new_msg) and the menu grid (hl_menus). The owner's handler turns
 * the pages: startAd posts message 0 to it after 5 s, and the owner advances the pager on it.
 * A tap on an ad opens its link: a web link (type 4) in the browser, any other through IntentUriExtract.
 */
public class CarouselAd {

	private static final int AD_MSG = 0;
	private static final long AD_DELAY = 5000;

	private Context mContext;
	private Handler mHandler;
	private View mAdView;
	private View mAdLayout;
	private ViewPager mViewPager;
	private TextView mTitle;
	private LinearLayout mDots;
	private List<Ad> mAds = new ArrayList<Ad>();
	private AdPagerAdapter mAdapter = new AdPagerAdapter();

	public CarouselAd(Context context) {
		mContext = context;
		mAdView = LayoutInflater.from(context).inflate(R.layout.find_viewpager, null);
		mAdLayout = mAdView.findViewById(R.id.fl_img_content);
		mViewPager = (ViewPager) mAdView.findViewById(R.id.ad_pager);
		mTitle = (TextView) mAdView.findViewById(R.id.tv_ad_title);
		mDots = (LinearLayout) mAdView.findViewById(R.id.ll_dots);
		mAdLayout.getLayoutParams().height = Utility.getBannerAdHeight(context);
		mAdLayout.setVisibility(View.GONE);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public View getAdView() {
		return mAdView;
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	public void setAds(List<Ad> ads) {
		mAds = ads;
		mDots.removeAllViews();
		for (int i = 0; i < ads.size(); i++) {
			ImageView dot = new ImageView(mContext);
			dot.setPadding(4, 0, 4, 0);
			mDots.addView(dot);
		}
		mAdapter.notifyDataSetChanged();
		mViewPager.setCurrentItem(0, false);
		mAdLayout.setVisibility(ads.size() > 0 ? View.VISIBLE : View.GONE);
		if (ads.size() > 0) {
			showPage(0);
		}
	}

	/**
	 * Starts the page timer when there is more than one ad to turn to.
	 */
	public void startAd() {
		if (mHandler != null && mAds.size() > 1) {
			mHandler.removeMessages(AD_MSG);
			mHandler.sendEmptyMessageDelayed(AD_MSG, AD_DELAY);
		}
	}

	private void showPage(int position) {
		int index = position % mAds.size();
		mTitle.setText(mAds.get(index).getTitle());
		for (int i = 0; i < mDots.getChildCount(); i++) {
			((ImageView) mDots.getChildAt(i)).setImageResource(i == index ? R.drawable.dot_press : R.drawable.dot);
		}
	}

	/**
	 * With more than one ad the pages go on without end, page n showing ad n % size, so the
	 * timer can always turn to the next page.
	 */
	private class AdPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mAds.size() > 1 ? Integer.MAX_VALUE : mAds.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final Ad ad = mAds.get(position % mAds.size());
			ImageView iv = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.ad_image_view, container, false);
			ImageLoader.getInstance().displayImage(ad.getImg(), iv);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (TextUtils.isEmpty(ad.getUrl())) {
						return;
					}
					if (ad.getType() == Constants.AD_TYPE_LINK) {
						mContext.startActivity(new Intent(mContext, BrowserActivity.class).setData(Uri.parse(ad.getUrl())));
					} else {
						IntentUriExtract.extractIntentUri(mContext, Uri.parse(ad.getUrl()), IntentUriExtract.SOURCE_INSITE);
					}
				}
			});
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
