package com.dravivex.aside.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.dravivex.aside.R;
import com.dravivex.aside.ui.fragments.GuideFragment;
import com.dravivex.util.ExitApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * First-use guide: two GuideFragment pages. The last page's enter button opens the main screen and
 * finishes this one.
 */
public class GuideActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The guide pages fill the screen, so the action bar is left out.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);
		ExitApplication.getInstance().addActivity(this);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new GuideAdapter(getSupportFragmentManager(), getGuideType()));
	}

	/**
	 * GuideFragment.typeFirstUse here; the update guide passes typeUpdate.
	 */
	protected int getGuideType() {
		return GuideFragment.typeFirstUse;
	}

	/**
	 * Page 0 shows the first image only, page 1 the second image with the enter button.
	 */
	private static class GuideAdapter extends FragmentPagerAdapter {
		private int type;

		GuideAdapter(FragmentManager fm, int type) {
			super(fm);
			this.type = type;
		}

		@Override
		public Fragment getItem(int position) {
			return new GuideFragment(position, type);
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
