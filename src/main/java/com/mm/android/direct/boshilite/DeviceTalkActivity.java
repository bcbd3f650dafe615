/*
 * Lists every device from devicechannel.db so the user can pick a talk target, and marks with an
 * icon the device whose id arrived as the talkId extra. InitData reads the rows once, before
 * InitUI builds the adapter over that same list. Picking a different device returns RESULT_OK with
 * its id as talkId and finishes; picking the current one only shows a toast.
 */
package com.mm.android.direct.boshilite;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceTalkActivity extends ListActivity {
	private static final String SQL = "select id,devicename from devices";

	private class myAdapter extends ArrayAdapter<Object> {
		private LayoutInflater mInflater;
		private int mResouce;

		class ViewHolder {
			TextView deviceName;
			ImageView deviceIcon;
		}

		@Override
		public int getCount() {
			return mDeviceList.size();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(mResouce, null);

				holder.deviceName = (TextView) convertView
						.findViewById(R.id.device_talk_desc);
				holder.deviceIcon = (ImageView) convertView
						.findViewById(R.id.device_talk_icon);

				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// Background, text color and icon visibility are set on every call because rows are
			// recycled across positions.
			convertView.setBackgroundResource(R.drawable.list_item_parent);
			holder.deviceName.setTextColor(Color.rgb(255, 255, 255));
			String deviceId = mDeviceList.get(position).get("id").toString();
			final String name = String.valueOf(mDeviceList.get(position).get(
					"name"));
			holder.deviceName.setText(name);
			// The hint carries the device id for onListItemClick.
			holder.deviceName.setHint(deviceId);
			holder.deviceIcon.setVisibility(View.GONE);
			// Only the row whose id equals mTalkDeviceId shows the icon; hiding it first clears
			// any state left by a recycled row.
			if (mTalkDeviceId == Integer.parseInt(deviceId)) {
				holder.deviceIcon.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		public myAdapter(Context context, int textViewResourceId, List objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
			mResouce = textViewResourceId;
		}

	}

	private List<Map<String, Object>> mDeviceList;
	private myAdapter mAdapter;
	private SQLiteDatabase mDB;
	/**
	 * Defaults to -1 when the caller passes no talkId extra.
	 */
	private int mTalkDeviceId;

	private Toast mToast;

	/**
	 * Reuses one Toast so repeated taps replace the message instead of queueing; nothing is shown
	 * once the activity is finishing.
	 */
	private void showToast(final int resId) {
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mToast == null) {
						mToast = Toast.makeText(DeviceTalkActivity.this, resId,
								Toast.LENGTH_LONG);
					}
					mToast.setText(resId);
					mToast.setDuration(Toast.LENGTH_SHORT);
					mToast.show();
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_manager);
		// InitData must run first because InitUI builds the adapter over mDeviceList.
		InitData();
		InitUI();
	}

	private void InitUI() {
		Button btnLeft = (Button) findViewById(R.id.title_left);
		btnLeft.setVisibility(View.INVISIBLE);

		TextView titleName = (TextView) findViewById(R.id.title_center);
		titleName.setText(R.string.talk);

		mAdapter = new myAdapter(this, R.layout.device_talk_item, mDeviceList);
		setListAdapter(mAdapter);
	}

	private void InitData() {
		mTalkDeviceId = getIntent().getIntExtra("talkId",-1);
		mDB = openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE,
				null);
		mDeviceList = new ArrayList<Map<String, Object>>();
		Cursor cursor = mDB.rawQuery(SQL, null);
		mDeviceList.clear();
		while (cursor.moveToNext()) {
			Map<String, Object> devMap = new HashMap<String, Object>();
			devMap.put("id", cursor.getInt(0));
			devMap.put("name", cursor.getString(1));
			mDeviceList.add(devMap);
		}
		cursor.close();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent();
		RelativeLayout view = (RelativeLayout) v;
		// Reads the id from the hint of the row's second child, which relies on device_talk_item
		// placing the name TextView at index 1.
		TextView textView = (TextView)view.getChildAt(1); 
		int deviceId = Integer.parseInt(textView.getHint().toString());
		if (deviceId == mTalkDeviceId) {
			showToast(R.string.talk_opend);
		}else {
			intent.putExtra("talkId", deviceId);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// The database is opened in InitData and owned only by this activity, so it is closed
		// here.
		if (mDB != null && mDB.isOpen()) {
			mDB.close();
			mDB = null;
		}
		super.onDestroy();
	}

}
