/*
 * Draws a horizontal seek track, with filled segments for each clip range and a bitmap thumb.
 * Progress is kept in units from 0 to max and mapped onto the track: the view width minus the
 * inset on each side. setProgress places the thumb from a value, while a touch drag places it from
 * the finger's x and reports pixels and view height to the listener. onSizeChanged records the
 * size that drawing, setProgress and touch handling all read, then applies the stored progress
 * again.
 */
package com.mm.android.direct.boshilite;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DVRSeekBar extends View {
	private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";
	/**
	 * Track thickness in pixels, which is also the diameter of the rounded end caps drawn by
	 * drawBack and drawFill.
	 */
	private int SEEKBARHEIGHT = 10;
	private OnDVRSeekBarChangeListener mSeekBarListener;
	private float mMargin = 0;
	private Rect mThumbRect;
	private RectF mThumbRectF;

	private float mThumbTop = 0;
	private float mSeekTop = 0;
	private float mWidth = 0;
	private float mHeight = 0;
	private float max = 100;
	/**
	 * Left edge of the thumb in pixels, updated by setProgress, by drag moves and by
	 * onSizeChanged.
	 */
	private float mThumbX = mMargin;
	private Bitmap mThumb;
	/**
	 * Current progress in max units; setProgress raises negatives to 0 but keeps values above max,
	 * and only the thumb position is clamped.
	 */
	private float m_curPos = 0;
	/**
	 * Clip ranges whose start and end use the same units as max; setClipRects stores the list as
	 * passed, and a null or empty list draws no fill.
	 */
	private ArrayList<ClipRect> mClipRects;

	/**
	 * When false, a nonzero progress shifts the thumb left by half its width so that it centres on
	 * the point.
	 */
	private boolean mBDVR = true;
	private boolean mCanTouch = true;

	public DVRSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Resource id of android:thumb, or 0 when the attribute is absent.
		int thumbId = attrs.getAttributeResourceValue(NAMESPACE, "thumb", 0);
		mThumb = BitmapFactory.decodeResource(getResources(), thumbId);

		// The padding attribute is read as a dimension and becomes the
		// horizontal inset on both ends of the track.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.padding });
		float margin = a.getDimension(0, 0);
		a.recycle();
		if (margin != 0) {
			mMargin = margin;
		}
	}

	public DVRSeekBar(Context context) {
		super(context);
		// Without layout attributes the thumb is the one every layout gives.
		mThumb = BitmapFactory.decodeResource(getResources(), R.drawable.thumb);
	}

	public void setOnSeekBarChangeListener(OnDVRSeekBarChangeListener listener) {
		mSeekBarListener = listener;
	}

	public float getMax() {
		return max;
	}

	public void setMax(float max) {
		this.max = max;
		// A max of zero or below becomes 1, so the divisions in setProgress and drawFill have a
		// positive divisor.
		if (this.max <= 0) {
			this.max = 1;
		}
	}

	public ArrayList<ClipRect> getClipRects() {
		return mClipRects;
	}

	public void setClipRects(ArrayList<ClipRect> list) {
		mClipRects = list;
	}

	public float getSeekBarWidth() {
		// Example: width 300 with a 10-pixel inset gives a 280-pixel track.
		return mWidth - mMargin * 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Centres the thumb and the track vertically, pinned at 0 when the view is shorter; height
		// 40 with a 30-pixel thumb gives 5, and the 10-pixel track gives 15.
		mThumbTop = (mHeight - mThumb.getHeight()) / 2 > 0 ? (mHeight - mThumb.getHeight()) / 2 : 0;
		mSeekTop = (mHeight - SEEKBARHEIGHT) / 2 > 0 ? (mHeight - SEEKBARHEIGHT) / 2 : 0;
		drawBack(canvas);
		drawFill(canvas);
		if (mThumb != null) {
			// Until setProgress or a resize builds a rectangle, the thumb sits at the left inset.
			if (mThumbRect == null) {
				mThumbRect = new Rect(0, 0, mThumb.getWidth(), mThumb.getHeight());
				mThumbRectF = new RectF(mMargin, mThumbTop, mMargin + mThumb.getWidth(), mThumb.getHeight() + mThumbTop);
			}
			canvas.drawBitmap(mThumb, mThumbRect, mThumbRectF, new Paint());
		}
	}

	public void clear() {
		mClipRects = null;
		setProgress(0);
		invalidate();
	}

	private void drawFill(Canvas canvas) {
		if (mClipRects != null && mClipRects.size() > 0) {
			for (int i = 0; i < mClipRects.size(); i++) {
				// With max 100, a 280-pixel track and inset 10, a start of 50 maps to
				// 50*280/100+10 = 150.
				float start = mClipRects.get(i).start * getSeekBarWidth() / max + mMargin;
				float end = mClipRects.get(i).end * getSeekBarWidth() / max + mMargin;
				RectF rect = new RectF(start, (float) (mSeekTop + 0.5), SEEKBARHEIGHT + start, (float) (SEEKBARHEIGHT + mSeekTop - 0.5));
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);
				// The gradient runs from y 0 to SEEKBARHEIGHT in canvas coordinates; with CLAMP,
				// rows past that take the end colour.
				LinearGradient linearGradient = new LinearGradient(0, 0, 0, SEEKBARHEIGHT, 0xffcb6400, 0xffea7400, Shader.TileMode.CLAMP);
				paint.setShader(linearGradient);
				// Left cap: a half circle swept from 90 degrees over a square one track-height
				// wide, inset half a pixel top and bottom.
				canvas.drawArc(rect, 90, 180, true, paint);

				canvas.drawRect((SEEKBARHEIGHT + start + start) / 2 - 1, (float) (mSeekTop + 0.5), end - SEEKBARHEIGHT / 2 - mMargin,
						(float) (SEEKBARHEIGHT + mSeekTop - 0.5), paint);

				RectF rect2 = new RectF(end - SEEKBARHEIGHT - mMargin, mSeekTop, end - mMargin, SEEKBARHEIGHT + mSeekTop);
				canvas.drawArc(rect2, 270, 180, true, paint);
			}
		}
	}

	private void drawBack(Canvas canvas) {
		// Full-width background, drawn before drawFill so that the clip segments paint over it.
		RectF rect = new RectF(mMargin, mSeekTop, mMargin + SEEKBARHEIGHT + 1, SEEKBARHEIGHT + mSeekTop);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		LinearGradient linearGradient = new LinearGradient(0, 0, 0, SEEKBARHEIGHT, 0xff818172, 0xff9a9a8f, Shader.TileMode.CLAMP);
		paint.setShader(linearGradient);
		canvas.drawArc(rect, 90, 180, true, paint);

		canvas.drawRect((mMargin + mMargin + SEEKBARHEIGHT) / 2, mSeekTop, mWidth - SEEKBARHEIGHT / 2 - mMargin, mSeekTop + SEEKBARHEIGHT,
				paint);

		RectF rect2 = new RectF(mWidth - SEEKBARHEIGHT - mMargin, mSeekTop, mWidth - mMargin, SEEKBARHEIGHT + mSeekTop);
		canvas.drawArc(rect2, 270, 180, true, paint);
	}

	public void setProgress(float val) {
		if (val < 0) {
			val = 0;
		}

		m_curPos = val;
		// Example: value 50, max 100, 280-pixel track gives an offset of 140; with DVR off and a
		// 20-pixel thumb it becomes 130.
		float margin = val / max * getSeekBarWidth();
		if (!mBDVR && val != 0) {
			margin -= mThumb.getWidth() / 2;
			if (margin < 0) {
				margin = 0;
			}
		}
		// Keeps the thumb on the track: with a 280-pixel track and a 20-pixel thumb the offset
		// stops at 260.
		if (margin > getSeekBarWidth() - mThumb.getWidth()) {
			margin = getSeekBarWidth() - mThumb.getWidth();
		}
		// Uses mThumbTop from the most recent onDraw.
		mThumbRectF = new RectF(mMargin + margin, mThumbTop, mMargin + margin + mThumb.getWidth(), mThumb.getHeight() + mThumbTop);
		mThumbX = mMargin + margin;
		invalidate();
	}

	public void setDVR(boolean bDVR) {
		mBDVR = bDVR;
	}

	public float getProgress() {
		return m_curPos;
	}

	public void setCanTouch(boolean b) {
		mCanTouch = b;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With touch off the event is still consumed, but progress and thumb stay unchanged.
		if (mCanTouch) {
			float x = event.getX();
			if (x < 0) {
				x = 0;
			}

			if (x > mWidth) {
				x = mWidth;
			}
			// Progress comes from raw x over the full width, ignoring the inset: x 150 of 300 with
			// max 100 gives 50.
			m_curPos = x / mWidth * max;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				if (mSeekBarListener != null) {
					// Listeners get pixel x and view height, not progress, and can read
					// getProgress for the value.
					mSeekBarListener.onStartTrackingTouch(this, x, mHeight);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mSeekBarListener != null) {
					mSeekBarListener.onStopTrackingTouch(this);
				}
				setPressed(false);
				break;
			case MotionEvent.ACTION_MOVE:
				// Only a move repositions the thumb, keeping its left edge between the inset and
				// the width minus inset minus thumb width.
				if (x <= mMargin) {
					x = mMargin;
				} else if (x > mWidth - mMargin - mThumb.getWidth()) {
					x = mWidth - mMargin - mThumb.getWidth();
				}

				mThumbRectF = new RectF(x, mThumbTop, x + mThumb.getWidth(), mThumb.getHeight() + mThumbTop);
				mThumbX = x;
				invalidate();
				if (mSeekBarListener != null) {
					mSeekBarListener.onProgressChanged(this, x, mHeight);
				}
				break;

			default:
				break;
			}
		}

		// Returning true keeps later events of the gesture coming to this view.
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mHeight = h;
		mWidth = w;

		// Scales the thumb x by the ratio of new to old track width.
		int margin = (int) (mThumbX / (oldw - mMargin * 2) * (w - mMargin * 2));
		mThumbRectF = new RectF(margin, mThumbTop, margin + mThumb.getWidth(), mThumb.getHeight() + mThumbTop);
		mThumbX = margin;
		// Recomputes the thumb from the stored progress using the new width.
		setProgress(m_curPos);
		invalidate();
	}

	/**
	 * Touch callbacks, which report pixel positions rather than progress values.
	 */
	public interface OnDVRSeekBarChangeListener {
		void onStartTrackingTouch(DVRSeekBar dvrSeekBar, float x, float y);

		void onProgressChanged(DVRSeekBar dvrSeekBar, float x, float textLable);

		void onStopTrackingTouch(DVRSeekBar dvrSeekBar);
	}
}
