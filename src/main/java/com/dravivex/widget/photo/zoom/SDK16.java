package com.dravivex.widget.photo.zoom;

import android.annotation.TargetApi;
import android.view.View;

/**
 * SDK16 helper for Jelly Bean specific features
 */
@TargetApi(16)
public class SDK16 {

	/**
	 * View.postOnAnimation needs API level 16, so callers must check the version first.
	 */
	public static void postOnAnimation(View view, Runnable runnable) {
		view.postOnAnimation(runnable);
	}
}
