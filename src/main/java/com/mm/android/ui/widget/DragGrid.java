/*
 * Extends GridView so that a long-pressed tile can be dragged. startDrag snapshots the tile into a
 * bitmap. While that bitmap exists, onTouchEvent drives onDrag and stopDrag, and dispatchDraw
 * paints the bitmap at the finger. dispatchTouchEvent records the touch point before any other
 * handling, so each step reads the latest mLastX and mLastY. Each time the finger crosses another
 * ordinary tile, the adapter swaps the two and the dragged position follows. A long drag is
 * therefore a chain of swaps, each reported through OnItemChannge.
 */
package com.mm.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * The home grid. A long press enters edit mode and lifts the tile; moving it over another tile
 * reorders the DateAdapter's list, and letting go drops it there. The add tile (bDefault) is
 * never lifted nor displaced, so it stays last. Delete badges report to onItemDelete.
 */
public class DragGrid extends GridView {
	private DragGridListener mListener;
	private DateAdapter mAdapter;
	/**
	 * Non-null exactly while a drag is in progress; the touch and draw code test this field rather
	 * than a separate flag.
	 */
	private Bitmap mDragBitmap;
	/**
	 * The dragged tile's current adapter position, which moves with each exchange.
	 */
	private int mDragPosition = INVALID_POSITION;
	private int mLastX;
	private int mLastY;
	/**
	 * Where the finger was inside the tile at the long press, so the floating copy keeps the same
	 * grip instead of jumping to its corner.
	 */
	private int mOffsetX;
	private int mOffsetY;
	private Paint mPaint = new Paint();

	public interface DragGridListener {
		void moveToPager(int pageIndex);

		void OnItemLongClick(View v, int pos);

		void OnItemChannge(int from, int to, int is);

		void onItemDelete(int position, int target);
	}

	public DragGrid(Context context) {
		super(context);
		init();
	}

	public DragGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Alpha 200 out of 255 draws the lifted copy slightly see-through.
		mPaint.setAlpha(200);
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				startDrag(view, position);
				return true;
			}
		});
	}

	public void setDragGridListener(DragGridListener listener) {
		mListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof DateAdapter) {
			mAdapter = (DateAdapter) adapter;
			mAdapter.setListener(new DateAdapter.IconClickListener() {
				@Override
				public void onClick(View v, int index) {
					if (mListener != null) {
						// A delete badge reports the same index as both position and target.
						mListener.onItemDelete(index, index);
					}
				}
			});
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each event updates the point here, before the superclass or onTouchEvent sees it, so
		// startDrag and onDrag never read a stale position.
		mLastX = (int) ev.getX();
		mLastY = (int) ev.getY();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragBitmap == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				onDrag();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				stopDrag();
				// The superclass still tracks the press. Feeding it a copy marked ACTION_CANCEL
				// ends that press, so an UP is not also handled as a click on the tile under the
				// finger.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				break;
		}
		// During a drag every event is consumed, so the grid's own touch scrolling does not run.
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, mLastX - mOffsetX, mLastY - mOffsetY, mPaint);
		}
	}

	private void startDrag(View view, int position) {
		Configure.isEditMode = true;
		if (mListener != null) {
			mListener.OnItemLongClick(view, position);
		}
		if (mAdapter == null) {
			return;
		}
		// The add tile still turns on edit mode and notifies the listener, but it is never lifted.
		if (!((ViewSource) mAdapter.getItem(position)).bDefault) {
			mDragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(mDragBitmap));
			// mLastX and mLastY are in grid coordinates, the same space as getLeft and getTop, so
			// the difference is the grip point inside the tile.
			mOffsetX = mLastX - view.getLeft();
			mOffsetY = mLastY - view.getTop();
			mDragPosition = position;
			mAdapter.showDropItem(false);
			mAdapter.setHideItem(position);
			// Stops ancestor views from intercepting the move events that follow.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// Runs in both branches, so the tiles are rebound whether or not a tile was lifted.
		mAdapter.notifyDataSetChanged();
	}

	private void onDrag() {
		int position = pointToPosition(mLastX, mLastY);
		// The target must be a real tile other than the dragged one; the add tile is skipped so it
		// is never displaced.
		if (position != INVALID_POSITION && position != mDragPosition
				&& !((ViewSource) mAdapter.getItem(position)).bDefault) {
			mAdapter.exchange(mDragPosition, position);
			if (mListener != null) {
				mListener.OnItemChannge(mDragPosition, position, 0);
			}
			// After the swap the dragged tile sits at position, so the next swap starts from
			// there.
			mDragPosition = position;
		}
		// Near the top or bottom edge the grid scrolls so that far tiles can be reached.
		int edge = getHeight() / 8;
		// With an 800-pixel-high grid, edge is 100, so each move within 100 pixels of the top or
		// bottom scrolls by 25 pixels.
		if (mLastY < edge) {
			smoothScrollBy(-edge / 4, 0);
		} else if (mLastY > getHeight() - edge) {
			smoothScrollBy(edge / 4, 0);
		}
		// Redraws so that dispatchDraw moves the floating copy with the finger.
		invalidate();
	}

	private void stopDrag() {
		mDragBitmap = null;
		mDragPosition = INVALID_POSITION;
		// Reverses the showDropItem(false) made in startDrag.
		mAdapter.showDropItem(true);
		mAdapter.notifyDataSetChanged();
		invalidate();
	}
}
