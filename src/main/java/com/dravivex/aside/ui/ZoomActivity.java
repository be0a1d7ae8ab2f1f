/*
 * Shows one picture full screen and lets touch gestures zoom and move it. Every touch event goes
 * to the scale detector first. It reaches the gesture detector only while no pinch is in progress,
 * so a pinch is never also read as a scroll or a tap. Both detectors write the shared scale field
 * and set the view's scale directly. moveTo then clamps the translation against that same field,
 * so scale must be updated before moveTo is called.
 */
package com.dravivex.aside.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.dravivex.aside.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Full-screen view of one picture, the "PhotoUrl" extra. Two fingers zoom it (1x to 4x), one
 * finger moves a zoomed picture, a double tap goes back to 1x and a single tap closes the screen.
 */
public class ZoomActivity extends Activity {

	private static final float MAX_SCALE = 4f;

	private ImageView zoomView;

	/**
	 * Current zoom factor, kept within 1 to MAX_SCALE. The pinch and double-tap handlers write it,
	 * and moveTo reads it to size its limits.
	 */
	private float scale = 1f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zoom);
		zoomView = (ImageView) findViewById(R.id.zoomview);
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("PhotoUrl"), zoomView);

		final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// Multiplies the running scale by this step's factor, then clamps it. For
						// example, 3.5 times a factor of 1.5 gives 5.25, which is held at 4; 1.2
						// times 0.5 gives 0.6, which is held at 1.
						scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
						zoomView.setScaleX(scale);
						zoomView.setScaleY(scale);
						// At 1x there is no extra size, so moveTo's limits are zero and the
						// picture is recentred.
						if (scale == 1f)
							moveTo(0, 0);
						return true;
					}
				});
		final GestureDetector gestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						finish();
						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						scale = 1f;
						zoomView.setScaleX(scale);
						zoomView.setScaleY(scale);
						moveTo(0, 0);
						return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
						// distanceX and distanceY are the old position minus the new one, so
						// subtracting them makes the picture follow the finger. At 1x the drag is
						// ignored, because moveTo would clamp it to zero anyway.
						if (scale > 1f)
							moveTo(zoomView.getTranslationX() - distanceX, zoomView.getTranslationY() - distanceY);
						return true;
					}
				});
		zoomView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scaleDetector.onTouchEvent(event);
				if (!scaleDetector.isInProgress())
					gestureDetector.onTouchEvent(event);
				// Always consumes the event, so both detectors receive the whole gesture from its
				// first down event onward.
				return true;
			}
		});
	}

	/**
	 * Keeps the zoomed picture covering the screen edge it is dragged from: it moves at most half
	 * of the extra size on each side.
	 */
	private void moveTo(float x, float y) {
		// The view scales about its centre, so the picture overhangs each side by width * (scale -
		// 1) / 2. For example, a 1000 px wide view at 2x may move 500 px either way.
		float maxX = zoomView.getWidth() * (scale - 1f) / 2f;
		float maxY = zoomView.getHeight() * (scale - 1f) / 2f;
		zoomView.setTranslationX(Math.max(-maxX, Math.min(maxX, x)));
		zoomView.setTranslationY(Math.max(-maxY, Math.min(maxY, y)));
	}
}
