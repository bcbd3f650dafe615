/*
 * Backs a grid of draggable items built from a list of ViewSource entries, each shown as a name
 * and an icon from the drag_item layout. exchange moves an item within the shared list and marks
 * its destination as the held position. getView hides the held row while drop display is off, so
 * the dragged cell appears empty. In edit mode, a delete icon on non-default items forwards its
 * click and index to the IconClickListener.
 */
package com.mm.android.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.direct.boshilite.R;

import java.util.List;

public class DateAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Index of the row to hide while dragging; -1 matches no row.
	 */
	private int holdPosition;
	private boolean isChanged = false;
	private boolean ShowItem = false;
	private List<ViewSource> mSourceData;
	private IconClickListener mListener;

	public DateAdapter(Context context, List<ViewSource> data) {
		this.mContext = context;
		this.mSourceData = data;
	}

	public interface IconClickListener {
		void onClick(View v, int index);
	}

	public void setListener(IconClickListener callBack) {
		mListener = callBack;
	}

	public int getCount() {
		return mSourceData == null ? 0 : mSourceData.size();
	}

	public Object getItem(int position) {
		return mSourceData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public void clearEditMode() {
		holdPosition = -1;
	}

	public void exchange(int startPosition, int endPosition) {
		System.out.println(startPosition + "--" + endPosition);
		holdPosition = endPosition;
		Object startObject = getItem(startPosition);
		System.out.println(startPosition + "========" + endPosition);
		Log.d("ON", "startPostion ==== " + startPosition);
		Log.d("ON", "endPosition ==== " + endPosition);
		if (startPosition < endPosition) {
			// Moves the start item to endPosition, inserting before removing so the start index
			// stays valid. Forward, moving [A,B,C,D] from 0 to 2 gives [A,B,C,A,D] and then
			// [B,C,A,D]. Backward, moving from 2 to 0 gives [C,A,B,C,D], and removing index 3
			// leaves [C,A,B,D].
			mSourceData.add(endPosition + 1, (ViewSource) startObject);
			mSourceData.remove(startPosition);
		} else {
			mSourceData.add(endPosition, (ViewSource) startObject);
			mSourceData.remove(startPosition + 1);
		}
		isChanged = true;
		notifyDataSetChanged();
	}

	public void showDropItem(boolean showItem) {
		ShowItem = showItem;
	}

	public void setHideItem(int hidePosition) {
		isChanged = true;
		holdPosition = hidePosition;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		// A new row is inflated on each call instead of reusing convertView, so a row made
		// invisible below starts out visible the next time.
		view = LayoutInflater.from(mContext).inflate(R.layout.drag_item, null);
		TextView tv = (TextView) view.findViewById(R.id.text);
		tv.setTextColor(Color.rgb(255, 255, 255));
		tv.setText(mSourceData.get(position).name);
		ImageView iv = (ImageView) view.findViewById(R.id.icon);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv.getLayoutParams();
		// The icon side is half of the screen width less 60, so a width of 720 gives 330. Fifteen
		// percent of that, 49, becomes the text's bottom padding, with 24 on the icon's sides and
		// bottom.
		layoutParams.width = (Configure.screenWidth - 60) / 2;
		layoutParams.height = (Configure.screenWidth - 60) / 2;
		int iconPadding = layoutParams.width * 15 / 100;
		tv.setPadding(0, 0, 0, iconPadding);
		iv.setLayoutParams(layoutParams);
		iv.setPadding(iconPadding / 2, 0, iconPadding / 2, iconPadding / 2);
		iv.setScaleType(ImageView.ScaleType.CENTER);
		iv.setImageResource(mSourceData.get(position).resId);
		ImageView imgDelete = (ImageView) view.findViewById(R.id.delete);
		imgDelete.setImageResource(R.drawable.main_delete);
		boolean bDefault = mSourceData.get(position).bDefault;
		if (Configure.isEditMode && !bDefault) {
			imgDelete.setVisibility(View.VISIBLE);
			final int index = position;
			imgDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mListener != null)
						mListener.onClick(v, index);
				}
			});
		} else {
			imgDelete.setVisibility(View.INVISIBLE);
		}

		if (isChanged && (position == holdPosition) && !ShowItem) {
			view.setVisibility(View.INVISIBLE);
		}
		return view;
	}
}
