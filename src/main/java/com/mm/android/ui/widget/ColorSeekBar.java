/*
 * Draws a horizontal slider as a single thumb bitmap, with progress running from zero to max
 * across the view's width. Touch events turn the pointer's x into progress and move the thumb,
 * reporting that x and the view height to a registered listener, while setProgress maps a value
 * back to a thumb position. The thumb centre is clamped to stay LESSLEN pixels inside either edge.
 * Before the view has a width, setProgress only stores the value; onSizeChanged then reapplies it.
 */
package com.mm.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorSeekBar extends View {
	/**
	 * Smallest allowed distance in pixels between the thumb centre and either end of the bar;
	 * setProgress, onSizeChanged and onTouchEvent all clamp to it.
	 */
	private static final int LESSLEN = 22;
	private static final int FILLWIDTH = 3;

	private Bitmap mThumb;
	private Rect mThumbRect;
	private RectF mThumbRectF;
	private float mThumbTop = 0;
	private OnColorSeekBarChangeListener mListener;
	private float mWidth = 0;
	private float mHeight = 0;
	private float max = 100;
	private float mThumbX = 50;
	/**
	 * Last progress value, never negative, kept apart from the pixel position mThumbX so
	 * onSizeChanged can reapply it after a resize.
	 */
	private float m_curPos = 0;

	private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";

	public ColorSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		int thumbResId = attrs.getAttributeResourceValue(NAMESPACE, "thumb", 0);
		mThumb = BitmapFactory.decodeResource(getResources(), thumbResId);
		attrs.getAttributeResourceValue(NAMESPACE, "src", 0);
	}

	public interface OnColorSeekBarChangeListener {
		void onProgressChanged(ColorSeekBar seekBar, float top, float bottom, int value);

		void onStartTrackingTouch(ColorSeekBar seekBar, float top, float bottom);

		void onStopTrackingTouch(ColorSeekBar seekBar);
	}

	public void setOnColorSeekBarChangeListener(OnColorSeekBarChangeListener l) {
		mListener = l;
	}

	public float getMax() {
		return max;
	}

	public void setMax(float max) {
		this.max = max;
	}

	public void setProgress(float process) {
		if (process < 0)
			process = 0;
		m_curPos = process;
		if (mWidth <= 0)
			return;
		// Maps progress to a pixel x. With max 100 and width 400, progress 50 gives 200, and the
		// FILLWIDTH offset centres the thumb at 197. Progress 2 gives 8, which is raised to 22
		// with no offset.
		float colorBarW = process / max * mWidth;
		int offset = FILLWIDTH;
		if (colorBarW < LESSLEN) {
			colorBarW = LESSLEN;
			offset = 0;
		}
		if (colorBarW > mWidth - LESSLEN) {
			colorBarW = mWidth - LESSLEN;
		}
		mThumbRectF = new RectF((colorBarW - mThumb.getWidth() / 2) - offset, mThumbTop, colorBarW
				+ mThumb.getWidth() / 2 - offset, mThumb.getHeight() + mThumbTop);
		mThumbX = colorBarW;
		invalidate();
	}

	public float getProgress() {
		return m_curPos;
	}
	
	public float getSeekBarWidth(){
		return mWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mThumb != null) {
			if (mThumbRect == null) {
				mThumbRect = new Rect(0, 0, mThumb.getWidth(), mThumb.getHeight());
			}
			if (mThumbRectF == null) {
				mThumbRectF = new RectF((LESSLEN - mThumb.getWidth() / 2) - FILLWIDTH, mThumbTop, LESSLEN
						+ mThumb.getWidth() / 2 - FILLWIDTH, mThumb.getHeight() + mThumbTop);
			}
			canvas.drawBitmap(mThumb, mThumbRect, mThumbRectF, new Paint());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		mHeight = h;
		mWidth = w;
		// Scales the old thumb x by the width ratio, so 200 at width 400 becomes 400 at width 800;
		// this is skipped on first layout, when oldw is zero.
		if (oldw > 0) {
			int newThumbX = (int) (mThumbX / oldw * w);
			if (newThumbX < LESSLEN)
				newThumbX = LESSLEN;
			if (newThumbX > mWidth - LESSLEN) {
				newThumbX = (int) (mWidth - LESSLEN);
			}
			mThumbRectF = new RectF((newThumbX - mThumb.getWidth() / 2) - FILLWIDTH, mThumbTop, newThumbX
					+ mThumb.getWidth() / 2 - FILLWIDTH, mThumb.getHeight() + mThumbTop);
			mThumbX = newThumbX;
		}
		// Centres the thumb vertically, then lifts it by a fifth of its height, with a floor of
		// zero. A view height of 100 and a 40-pixel thumb give 30 minus 8, which is 22.
		mThumbTop = (mHeight - mThumb.getHeight()) / 2 - mThumb.getHeight() / 5 > 0 ? (mHeight - mThumb.getHeight())
				/ 2 - mThumb.getHeight() / 5 : 0;

		setProgress(m_curPos);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float colorBarW = event.getX();
		if (colorBarW < 0)
			colorBarW = 0;
		if (colorBarW > mWidth)
			colorBarW = mWidth;
		// The pointer x is clamped to the view width before being turned into progress, so
		// m_curPos stays between zero and max.
		m_curPos = colorBarW / mWidth * max;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (mListener != null) {
				mListener.onStartTrackingTouch(this, colorBarW, mHeight);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			colorBarW -= FILLWIDTH;
			if (mListener != null) {
				mListener.onProgressChanged(this, colorBarW - FILLWIDTH * 2, mHeight, (int) m_curPos);
			}

			if (colorBarW < LESSLEN)
				colorBarW = LESSLEN;
			if (colorBarW > mWidth - LESSLEN) {
				colorBarW = mWidth - LESSLEN;
			}
			mThumbRectF = new RectF(colorBarW - mThumb.getWidth() / 2, mThumbTop, colorBarW + mThumb.getWidth() / 2,
					mThumb.getHeight() + mThumbTop);
			mThumbX = colorBarW;
			invalidate();
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mListener != null) {
				mListener.onStopTrackingTouch(this);
			}

			setPressed(false);
			break;
		}
		return true;
	}
}
