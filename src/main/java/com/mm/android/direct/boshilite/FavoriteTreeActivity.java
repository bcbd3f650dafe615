/*
 * Loads every device and its channels from devicechannel.db into mAllList and shows them as a
 * collapsible tree, whose visible rows are mParentList. Tapping a device row inserts or removes
 * its channel rows in mParentList. Tapping a channel row flips its favourite flag in memory only.
 * Confirm writes the flag of every channel in mAllList, whether shown or collapsed, in one
 * transaction and then finishes with RESULT_OK.
 */
package com.mm.android.direct.boshilite;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Device and channel tree where channels are checked as favourites. "Confirm" writes every
 * channel's check into channels.isfavorite; back leaves the table as it was.
 */
public class FavoriteTreeActivity extends ListActivity {

	/**
	 * The rows on screen, in order; both the adapter and the click positions index this list.
	 */
	private ArrayList<ListElement> mParentList = new ArrayList<ListElement>();
	/**
	 * Every device, each followed by its own channels; this is the source for expanding and for
	 * saving.
	 */
	private ArrayList<ListElement> mAllList = new ArrayList<ListElement>();
	private SQLiteDatabase mDB;
	private TreeViewAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listtree);
		mDB = openOrCreateDatabase("devicechannel.db", MODE_PRIVATE, null);
		initData();
		initUIView();
	}

	private void initData() {
		Cursor cursor = mDB.rawQuery("SELECT id,devicename FROM devices", null);
		while (cursor.moveToNext()) {
			int deviceId = cursor.getInt(0);
			String deviceName = cursor.getString(1);
			ListElement deviceEle = new ListElement(deviceId, -1, deviceName, false, true, -2,
					null, 0, false, 1, 0, -1, 0);
			// Only devices go into mParentList, so at first no channel row is shown.
			mParentList.add(deviceEle);
			mAllList.add(deviceEle);
			// One channels query per device, so each device's channels come right after it in
			// mAllList.
			Cursor c = mDB.rawQuery("SELECT id,num,name,isfavorite,isPTZ FROM channels WHERE did = ?",
					new String[] { String.valueOf(deviceId) });
			while (c.moveToNext()) {
				ListElement channelEle = new ListElement(c.getInt(0), c.getInt(1), c.getString(2),
						true, false, deviceId, deviceName, 1, false, 1, c.getInt(3), -1, c.getInt(4));
				mAllList.add(channelEle);
			}
			c.close();
		}
		cursor.close();
	}

	private void initUIView() {
		Button left = (Button) findViewById(R.id.title_left);
		left.setText(R.string.back);
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title_center)).setText(R.string.favorite);
		Button right = (Button) findViewById(R.id.title_right);
		right.setText(R.string.confirm);
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// All the updates share one transaction. If any of them throws, endTransaction
				// runs without setTransactionSuccessful, and every update is rolled back.
				mDB.beginTransaction();
				try {
					for (ListElement l : mAllList) {
						// Device rows have no parent and are skipped. Collapsed channels are still
						// saved, because the loop walks mAllList.
						if (l.isMhasParent()) {
							mDB.execSQL("UPDATE channels SET isfavorite = ? WHERE id = ?",
									new Object[] { l.getIsFavorite(), l.getId() });
						}
					}
					mDB.setTransactionSuccessful();
				} finally {
					mDB.endTransaction();
				}
				setResult(RESULT_OK);
				finish();
			}
		});
		mAdapter = new TreeViewAdapter(this);
		setListAdapter(mAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// position indexes mParentList, the list the adapter shows.
		ListElement current = mParentList.get(position);
		if (current.isMhasChild()) {
			if (current.isExpanded()) {
				current.setExpanded(false);
				ArrayList<ListElement> temp = new ArrayList<ListElement>();
				// The rows after the device that have a deeper level are its channels; the scan
				// stops at the first row that is not deeper.
				for (int i = position + 1; i < mParentList.size()
						&& current.getLevel() < mParentList.get(i).getLevel(); i++) {
					temp.add(mParentList.get(i));
				}
				mParentList.removeAll(temp);
			} else {
				current.setExpanded(true);
				// Walking backwards and inserting right after the parent keeps the channel order.
				for (int i = mAllList.size() - 1; i >= 0; i--) {
					ListElement child = mAllList.get(i);
					// A channel belongs to this device when its getParent equals the device's
					// getId. For channels A, B, C in mAllList, C is inserted first, then B ahead
					// of it, then A, giving A, B, C under the device.
					if (child.isMhasParent() && child.getParent() == current.getId()) {
						mParentList.add(position + 1, child);
					}
				}
			}
		} else {
			// Only the in-memory flag changes here; confirm writes it to the table.
			current.setIsFavorite(current.getIsFavorite() == 1 ? 0 : 1);
		}
		// Redraws the rows after both an expand or collapse and a toggle.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		if (mDB != null && mDB.isOpen()) {
			mDB.close();
			mDB = null;
		}
		super.onDestroy();
	}

	/**
	 * Draws the mParentList rows. getItem returns the position, not the element.
	 */
	private class TreeViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public TreeViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mParentList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The ViewHolder caches the child views of a recycled row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.changel_item, null);
				holder = new ViewHolder();
				holder.Expandicon = (ImageView) convertView.findViewById(R.id.changel_id);
				holder.deviceIcon = (ImageView) convertView.findViewById(R.id.changel_icon);
				holder.deviceName = (TextView) convertView.findViewById(R.id.changel_item_dname);
				holder.channelName = (TextView) convertView.findViewById(R.id.changel_item_cname);
				holder.channelIcon = (ImageView) convertView.findViewById(R.id.change_item_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ListElement l = mParentList.get(position);
			// Both name views are hidden first, because a recycled row may have shown the other
			// kind of element.
			holder.deviceName.setVisibility(View.GONE);
			holder.channelName.setVisibility(View.GONE);
			// Device row: the expand icon shows the open or closed state, and the name goes in the
			// bold channelName view.
			if (!l.isMhasParent()) {
				convertView.setBackgroundResource(R.drawable.list_item_parent);
				holder.Expandicon.setVisibility(View.VISIBLE);
				holder.Expandicon.setImageResource(l.isExpanded() ? R.drawable.list_item_on
						: R.drawable.list_item_off);
				holder.deviceIcon.setVisibility(View.GONE);
				holder.channelIcon.setVisibility(View.GONE);
				holder.channelName.setVisibility(View.VISIBLE);
				holder.channelName.setText(l.getName());
				holder.channelName.setTextSize(18);
				holder.channelName.setTypeface(null, Typeface.BOLD);
			} else {
				// Channel row: a PTZ or plain icon, the name in deviceName, and a check mark that
				// follows the favourite flag.
				convertView.setBackgroundResource(R.drawable.list_item_child);
				holder.Expandicon.setVisibility(View.INVISIBLE);
				holder.deviceIcon.setVisibility(View.VISIBLE);
				holder.deviceIcon.setImageResource(l.isPTZ() == 1 ? R.drawable.ptz_channel
						: R.drawable.dss_channel);
				holder.deviceName.setVisibility(View.VISIBLE);
				holder.deviceName.setText(l.getName());
				holder.channelIcon.setVisibility(View.VISIBLE);
				holder.channelIcon.setImageResource(l.getIsFavorite() == 1 ? R.drawable.grid_check_on
						: R.drawable.grid_check_off);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView Expandicon;
			ImageView deviceIcon;
			ImageView channelIcon;
			TextView deviceName;
			TextView channelName;
		}
	}
}
