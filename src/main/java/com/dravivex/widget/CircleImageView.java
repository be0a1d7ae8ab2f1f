/*
 * Draws the ImageView's drawable as a circle that fills the view's shorter side, minus the border
 * width, with the ring drawn in the band left outside it. onDraw gets a bitmap from getBitmap,
 * which keeps one per drawable object. It then scales and centres that bitmap through a shader
 * matrix, like centerCrop, and paints the circle with it. super.onDraw is never called, so the
 * ImageView's own drawing and its scale type play no part.
 */
package com.dravivex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dravivex.aside.R;

/**
 * An ImageView that draws its picture cropped to a centred circle, with an optional ring
 * (border_width, border_color) around it.
 */
public class CircleImageView extends ImageView {

	private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mShaderMatrix = new Matrix();
	private int mBorderWidth;

	/**
	 * The drawable that mBitmap was last made from, compared by identity to tell whether the
	 * bitmap must be made again.
	 */
	private Drawable mDrawable;
	private Bitmap mBitmap;

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		mBorderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.WHITE));
		a.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = getBitmap();
		if (bitmap == null) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Worked example for a 100x80 view with a border of 4: outer is 40 and the picture radius
		// is 36, centred at (50, 40).
		float outer = Math.min(getWidth(), getHeight()) / 2f;
		float radius = outer - mBorderWidth;
		// Scaled like centerCrop so that the circle is filled.
		float scale = Math.max(2 * radius / bitmap.getWidth(), 2 * radius / bitmap.getHeight());
		mShaderMatrix.setScale(scale, scale);
		// This centres the scaled bitmap on the view; in the example it moves by 50-72 = -22 and
		// 40-36 = 4.
		mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mShaderMatrix);
		mBitmapPaint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, mBitmapPaint);
		if (mBorderWidth > 0) {
			// The stroke is centred on its radius, so a radius of outer - width/2 (38) with a
			// width of 4 covers 36 to 40, right against the picture.
			canvas.drawCircle(cx, cy, outer - mBorderWidth / 2f, mBorderPaint);
		}
	}

	/**
	 * The current drawable as a bitmap, redrawn only when the drawable changes.
	 */
	private Bitmap getBitmap() {
		Drawable drawable = getDrawable();
		if (drawable != mDrawable) {
			mDrawable = drawable;
			mBitmap = null;
			if (drawable instanceof BitmapDrawable) {
				mBitmap = ((BitmapDrawable) drawable).getBitmap();
			} else if (drawable != null) {
				// A drawable with no intrinsic size is drawn at the view's size, at least 1 pixel,
				// because createBitmap rejects a size of zero.
				int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(getWidth(), 1);
				int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(getHeight(), 1);
				mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mBitmap);
				drawable.setBounds(0, 0, w, h);
				drawable.draw(canvas);
			}
		}
		return mBitmap;
	}
}
