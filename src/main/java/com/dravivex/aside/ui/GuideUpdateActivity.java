package com.dravivex.aside.ui;

import com.dravivex.aside.ui.fragments.GuideFragment;

/**
 * The guide shown once after updating to a new version: the same two pages with the update
 * images.
 */
public class GuideUpdateActivity extends GuideActivity {

	@Override
	protected int getGuideType() {
		return GuideFragment.typeUpdate;
	}
}
