package com.dravivex.widget.photo;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dravivex.aside.R;
import com.dravivex.aside.entity.Image;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Pages through a thread's pictures ("image_list"), starting at "position"; a position of -1 (no
 * picture hit) starts at the first. The title shows which picture of how many.
 */
public class GalleryActivity extends Activity {

	private ArrayList<Image> imgs;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugin_camera_gallery);
		imgs = (ArrayList<Image>) getIntent().getSerializableExtra("image_list");
		int position = Math.max(getIntent().getIntExtra("position", 0), 0);

		ViewPager pager = (ViewPager) findViewById(R.id.gallery01);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return imgs.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView iv = new ImageView(GalleryActivity.this);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ImageLoader.getInstance().displayImage(imgs.get(position).getImgOriginalUrl(), iv);
				container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setTitle((position + 1) + "/" + imgs.size());
			}
		});
		pager.setCurrentItem(position);
		setTitle((pager.getCurrentItem() + 1) + "/" + imgs.size());
	}
}
