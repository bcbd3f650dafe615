/*
 * Keeps one Matrix that maps the bitmap onto the view, with mScale holding the zoom relative to
 * the fitted size. Gestures and the zoom calls change the matrix by post-translating or
 * post-scaling it. Each change ends in applyMatrix, which re-clamps the mapped bitmap to the view
 * and hands the matrix to the ImageView. fit resets everything to zoom 1; it runs when the view's
 * size changes and when a bitmap of a different size arrives.
 */
package com.mm.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * An image that fits the view and can be dragged and zoomed (pinch, or zoomIn/zoomOut about the
 * centre) up to four times. A tap reports to the OnGestureClickListener. A new bitmap of the same
 * size keeps the zoom.
 */
public class GestureImageView extends ImageView {
	/**
	 * Zoom is a multiple of the fitted scale, kept between 1 and this value.
	 */
	private static final float MAX_SCALE = 4.0f;
	/**
	 * Each zoomIn multiplies the zoom by this factor. From 1, seven calls reach the limit, because
	 * 1.25^7 ≈ 4.77 is clamped to 4.
	 */
	private static final float ZOOM_STEP = 1.25f;

	private Bitmap mBitmap;
	private Matrix mMatrix = new Matrix();
	/**
	 * The current zoom over the fitted scale, not the matrix's absolute scale.
	 */
	private float mScale = 1.0f;
	private OnGestureClickListener mListener;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;

	public interface OnGestureClickListener {
		void onClick(View v);
	}

	public GestureImageView(Context context) {
		this(context, null);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX makes the ImageView draw through setImageMatrix and skip its own fitting.
		setScaleType(ScaleType.MATRIX);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// GestureDetector reports the scroll and tap of a gesture only if its down event
				// returns true.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (mListener != null) {
					mListener.onClick(GestureImageView.this);
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Scroll distances are the previous position minus the current one, so they are
				// negated to move the image with the finger; applyMatrix then pulls it back within
				// bounds.
				mMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}
		});
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setOnGestureClickListener(OnGestureClickListener listener) {
		mListener = listener;
	}

	public void setBitmap(Bitmap bitmap) {
		// Zoom and pan are kept only when an old and a new bitmap both exist and match in size;
		// null on either side refits.
		boolean bSameSize = mBitmap != null && bitmap != null
				&& mBitmap.getWidth() == bitmap.getWidth() && mBitmap.getHeight() == bitmap.getHeight();
		mBitmap = bitmap;
		setImageBitmap(bitmap);
		if (!bSameSize) {
			fit();
		}
	}

	public void zoomIn() {
		zoom(ZOOM_STEP, getWidth() / 2f, getHeight() / 2f);
	}

	public void zoomOut() {
		zoom(1 / ZOOM_STEP, getWidth() / 2f, getHeight() / 2f);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		// While a pinch runs, the gesture detector gets no events, so two fingers neither pan nor
		// count as a tap.
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		// Every event is consumed, so this view keeps receiving the rest of the gesture.
		return true;
	}

	/** Scales the bitmap to fit the view, centred, at zoom 1. */
	private void fit() {
		mMatrix.reset();
		mScale = 1.0f;
		// Before the first layout the width and height are 0. The matrix then stays identity, and
		// onSizeChanged fits again once the sizes are known.
		if (mBitmap != null && getWidth() > 0 && getHeight() > 0) {
			// The smaller ratio makes both sides fit: a 1000x500 bitmap in a 500x500 view gets
			// min(0.5, 1.0) = 0.5 and shows as 500x250.
			float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
			mMatrix.postScale(scale, scale);
		}
		applyMatrix();
	}

	private void zoom(float factor, float px, float py) {
		if (mBitmap == null) {
			return;
		}
		// The target zoom is clamped first. At mScale 3.5, a factor of 1.25 would give 4.375, so
		// it becomes 4.0, and the matrix is scaled by 4.0/3.5.
		float scale = Math.max(1.0f, Math.min(MAX_SCALE, mScale * factor));
		// Scaling by the ratio about (px, py) keeps that point fixed on screen.
		mMatrix.postScale(scale / mScale, scale / mScale, px, py);
		mScale = scale;
		applyMatrix();
	}

	/** Centres the image where it is smaller than the view, and leaves no gap where it is larger. */
	private void applyMatrix() {
		if (mBitmap != null) {
			RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			mMatrix.mapRect(rect);
			// Each axis is corrected from the bitmap's bounds after the change has been applied.
			mMatrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
		}
		setImageMatrix(mMatrix);
	}

	private static float offset(float start, float end, int size) {
		// The image is no larger than the view on this axis, so it is centred: 250 wide in 500
		// with left at 0 moves by (500 - 250) / 2 - 0 = 125.
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}
}
