/*
 * Lets the user choose which alarm types and channels of one stored device should send push
 * notifications, then sets the device up to push them. initData reads the device's channels and
 * existing push rows from a local SQLite database and builds a two-level tree. Type headers go
 * into mParentList, the visible rows, while headers plus channels go into mAllList.
 * onListItemClick expands headers and toggles channels in and out of mTempList. On confirm, a
 * worker thread gets a push registration id if none is cached, logs in to the device, starts alarm
 * pushing with the chosen map and validity period, and on success rewrites the device's rows in
 * the pushs table from mTempList.
 */
package com.mm.android.direct.boshilite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarm;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_PushAlarm;
import com.mm.android.tplayer.Event;
import com.mm.android.direct.c2dm.C2DMessaging;

import java.util.ArrayList;
import java.util.HashMap;

public class DevicePushChannelActivity extends ListActivity implements C2DMReciveListenter{
	/**
	 * Cached registration id; null means a new registration must run before pushing, and initData
	 * also clears it once it is older than 30 days.
	 */
	private String REGISITERID = null;
	private Toast mToast;
	private static final String PREFERENCE = "com.google.android.c2dm";
	private static final String PREKEY = "dm_registration";
	private static final String PRETIME = "time";
	private static final String SENDER_ID = OEMConfig.instance().getSender_ID();
	private static final String APIKEY = OEMConfig.instance().getApiKey();
	/**
	 * Device-side alarm type names, indexed like the push_type resource labels: indexes 0-2 are
	 * per-channel types, and the later ones are disk types that share the single disk header.
	 */
	private static final String[] PUSHTYPE = { "VideoMotion", "VideoBlind",
			"AlarmLocal", "StorageNotExist", "StorageLowSpace",
			"StorageFailure" };
	/**
	 * Id of the disk-alarm header and the parent value of its children; it is negative, so it
	 * cannot collide with the header ids 0-2.
	 */
	private static final int DISKALARM = -2;
	private int mAlarmInCount;
	private int mDeviceId;
	private String mDeviceUID;
	private String mDeviceName;
	/**
	 * Spinner index for alarm_type; preloaded from the stored push rows, replaced by the user's
	 * selection, and written into every new pushs row.
	 */
	private int mPushType;

	/**
	 * mParentList holds the rows shown, in display order: headers plus the children of expanded
	 * headers. mAllList holds every element built, and mTempList holds the channels marked for
	 * pushing.
	 */
	private ArrayList<ListElement> mParentList = new ArrayList<ListElement>();
	private ArrayList<ListElement> mAllList = new ArrayList<ListElement>();
	private ArrayList<PushBean> mPushList = new ArrayList<PushBean>();
	private ArrayList<ListElement> mTempList = new ArrayList<ListElement>();
	private String[] mPushTypes;
	private SQLiteDatabase mDB;
	private TreeViewAdapter mAdapter;
	private boolean mPushed = false;
	private EditText mPeriodDay;
	private Spinner mSpinner;
	private ArrayAdapter<?> mSpinnerAdapter;
	private ProgressDialog mProgressDialog;
	private ListElement mCurrent;
	private View mIconView;
	/**
	 * Signalled by getRegisiterId; the worker thread waits on it for the registration result.
	 */
	private Event mEvent = new Event(false);

	/**
	 * Reuses one Toast so a new message replaces the current one; it posts to the UI thread, so
	 * any thread may call it, and it does nothing once the activity is finishing.
	 */
	private void showToast(final int resId) {
		if (!DevicePushChannelActivity.this.isFinishing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (null == mToast) {
						mToast = Toast.makeText(
								DevicePushChannelActivity.this, resId,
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
		UIUtility.parseConfigXml(this);
		UIUtility.checkInit(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listtree);
		initData();
		initUIView();
	}

	private void initData() {
		SharedPreferences preference = getSharedPreferences(PREFERENCE,
				MODE_PRIVATE);
		REGISITERID = preference.getString(PREKEY, null);
		// A missing timestamp defaults to now, so an id with no stored time counts as fresh.
		// Example: an id stored 31 days ago gives extTime about 2,678,400,000 ms, which exceeds
		// 2,592,000,000, so the id is cleared.
		long regTime = preference.getLong(PRETIME, System.currentTimeMillis());
		long extTime = System.currentTimeMillis() - regTime;
		// registration expires after 30 days
		long time = 30 * 24 * 3600 * 1000l;
		if (extTime - time > 0) {
			REGISITERID = null;
		}

		mDeviceId = getIntent().getIntExtra("id", -1);
		mDeviceName = getIntent().getStringExtra("name");
		mDeviceUID = getIntent().getStringExtra("uid");
		mAlarmInCount = getIntent().getIntExtra("alarmCount", 0);
		mPushTypes = getResources().getStringArray(R.array.push_type);
		mDB = openOrCreateDatabase("devicechannel.db",
				MODE_PRIVATE, null);
		String sql0 = "SELECT id, channelId,type,pushtype FROM pushs WHERE deviceId = "
				+ mDeviceId;
		Cursor mCursor1 = mDB.rawQuery(sql0, null);
		while (mCursor1.moveToNext()) {
			PushBean bean = new PushBean(mCursor1.getInt(0),
					mCursor1.getInt(1), mCursor1.getString(2));
			mPushList.add(bean);
			// Each row overwrites mPushType, so the last row read decides the spinner's first
			// choice; with no rows it stays 0.
			mPushType = mCursor1.getInt(3);
		}
		mCursor1.close();
		ListElement disk = new ListElement(DISKALARM, -1, getString(R.string.disk_alarm), false, true, -1,
				null, 0, false, -1, -1, -1, 0);
		// Indexes 0-2 each get their own header, index 3 adds the shared disk header, and later
		// indexes only add children under it; the channels query runs again for every type.
		for (int i = 0; i < mPushTypes.length; i++) {
			if (i < 3) {
				ListElement type = new ListElement(i, -1, mPushTypes[i],
						false, true, -1, null, 0,
						false, -1, -1, -1, 0);
				mParentList.add(type);
				mAllList.add(type);
			} else if (i == 3) {
				mParentList.add(disk);
				mAllList.add(disk);
			}

			String sql1 = "SELECT id,num,name FROM channels WHERE did = "
					+ mDeviceId;
			Cursor mCursor = mDB.rawQuery(sql1, null);
			int k = 0;
			while (mCursor.moveToNext()) {
				k++;
				// The alarm-input type (i == 2) takes only the first mAlarmInCount channel rows,
				// and each disk type takes only the first row. Example: mAlarmInCount 4 with 8
				// channels gives 4 children, because k = 5 breaks.
				if ((k > mAlarmInCount && i == 2) || (i > 2 && k > 1)){
					break;
				}
				
				int channelId = mCursor.getInt(0);
				int channelNum = mCursor.getInt(1);
				String channelName = mCursor.getString(2);
				
				if (i == 2) {
					// Alarm inputs are named by type label plus a two-digit position, so k = 3
					// gives the label followed by " 03".
					channelName = mPushTypes[i] +" " + String.format("%02d", k);
				} else if (i > 2) {
					channelName = mPushTypes[i];
				}
				boolean isPushed = false;
				int isPrePush = 0;
				// A channel starts checked when a stored push row matches both its channel id and
				// this type's name.
				for (int j = 0; j < mPushList.size(); j++) {
					PushBean bean = mPushList.get(j);
					if (bean.getChannelId() == channelId
							&& bean.getType().equals(PUSHTYPE[i])) {
						isPushed = true;
						isPrePush = 1;
						break;
					}
				}
				ListElement channel =null;
				// Disk children hang under DISKALARM instead of their own index and keep the type
				// index as their group; the confirm handler and the insert step rely on that.
				if (i > 2) {
					channel = new ListElement(channelId,
							channelNum, channelName, true, false, DISKALARM,
							getString(R.string.disk_alarm), 1, false, -1, isPrePush, i, 0);
				}else{
					channel = new ListElement(channelId,
							channelNum, channelName, true, false, i,
							mPushTypes[i], 1, false, -1, isPrePush, -1, 0);
				}
				channel.setShow(isPushed);
				// Checked channels are seeded into mTempList, so confirming without changes sends
				// the same selection again.
				if (isPushed) {
					mTempList.add(channel);
				}
				mAllList.add(channel);
			}
			mCursor.close();
		}
	}

	private void initUIView() {
		LinearLayout periodLayout = (LinearLayout) findViewById(R.id.period_layout);
		periodLayout.setVisibility(View.VISIBLE);
		mPeriodDay = (EditText) findViewById(R.id.periodDay);
		SharedPreferences preference = getSharedPreferences(PREFERENCE,
				MODE_PRIVATE);
		// The validity period in days is stored per device, keyed by the device id, and written
		// after a successful push.
		String day = preference.getString(String.valueOf(mDeviceId), null);
		if (day != null && !day.equals("")) {
			mPeriodDay.setText(day);
		}

		mSpinner = (Spinner) findViewById(R.id.spinner_pushType);
		String[] pushType = getResources().getStringArray(R.array.alarm_type);
		mSpinnerAdapter = new ArrayAdapter<String>(getApplicationContext(),
				android.R.layout.simple_spinner_item, pushType);
		mSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(mSpinnerAdapter);
		mSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mPushType = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mSpinner.setSelection(mPushType);

		Button title_left = (Button) findViewById(R.id.title_left);
		title_left.setText(R.string.back);
		title_left.setVisibility(View.VISIBLE);
		title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});

		TextView title_center = (TextView) findViewById(R.id.title_center);
		title_center.setText(getIntent().getStringExtra("name"));

		Button title_right = (Button) findViewById(R.id.title_right);
		title_right.setText(R.string.confirm);
		title_right.setVisibility(View.VISIBLE);
		title_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPeriodDay.clearFocus();
				// ValidForInput returns -1 after showing a toast when the input is invalid.
				long period = ValidForInput();
				if (period == -1) {
					return;
				}
				HashMap<String, ArrayList<Integer>> pushMap = new HashMap<String, ArrayList<Integer>>();

				// Builds a map from type name to channel numbers. Example: channels 1 and 3
				// checked for VideoMotion plus the StorageFailure element checked gives
				// {VideoMotion:[1,3], StorageFailure:null}. Disk children's parent is DISKALARM,
				// so the channel loop finds nothing for j > 2, and unchecked disk types stay out
				// of the map.
				for (int j = 0; j < PUSHTYPE.length; j++) {
					boolean has = false;
					// disk alarm types carry no channel list
					if (j > 2) {
						for (ListElement l : mAllList) {
							if (l.getGroupId() == j && l.isShow()) {
								has = true;
								break;
							}
						}
						if (has) {
							pushMap.put(PUSHTYPE[j], null);
							continue;
						}
					}
					ArrayList<Integer> channelList = new ArrayList<Integer>();

					for (int i = 0; i < mAllList.size(); i++) {
						if (mAllList.get(i).getParent() == j
								&& mAllList.get(i).isShow()) {
							channelList.add(mAllList.get(i).getNum());
						}
					}
					if (channelList.size() > 0) {
						pushMap.put(PUSHTYPE[j], channelList);
					}
				}

				// An empty map means nothing is selected, so no request is made.
				if (pushMap.size() > 0) {
					final HashMap<String, ArrayList<Integer>> nMap = pushMap;
					mProgressDialog = ProgressDialog.show(
							DevicePushChannelActivity.this,
							getString(R.string.wait),
							getString(R.string.connect));
					mProgressDialog.setCancelable(false);
					new Thread() {
						public void run() {
							// Runs on a worker thread because the registration wait, the login and
							// the SDK call all block.
							if (REGISITERID == null || REGISITERID.equals("")) {
								C2DMReceiver.setReciveListener(DevicePushChannelActivity.this);
								C2DMessaging.register(
										DevicePushChannelActivity.this,
										SENDER_ID);
								Log.d("C2DM", "go to regsister");
								try {
									synchronized (mEvent) {
										// Waits at most 30 seconds; getRegisiterId ends the wait
										// early.
										mEvent.wait(30000);
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								REGISITERID = C2DMessaging
										.getRegistrationId(DevicePushChannelActivity.this);
								// Fails when the callback never fired within the wait or no id was
								// stored.
								if (!mEvent.bSet || REGISITERID == null || REGISITERID.equals("")){
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											showToast(R.string.regisiter_failed);
										}
									});
									dismissDialog();
									return;
								}
							}
							AV_HANDLE nDevice = loginDevice();
							// Login failure and unsupported devices show a modal alert; the
							// progress dialog stays up until the user confirms it.
							if(nDevice==null){
								showMyDialog(R.string.device_login_failed);
								return;
							}
							if(UIUtility.filtrateDevice(nDevice)){
								showMyDialog(R.string.not_support_device);
								return;
							}
							AV_IN_PushAlarm inParam = new AV_IN_PushAlarm();
							AV_OUT_PushAlarm outParam = new AV_OUT_PushAlarm();
							inParam.strRegisterId = REGISITERID;
							inParam.strDeveloperEmail = APIKEY;
							inParam.strDeveloperPassword = null;
							inParam.strPushServerAddress = "https://android.googleapis.com/gcm/send";
							// Seconds, as returned by ValidForInput.
							inParam.nPeriodOfValidity = period;
							// The channel map built above; disk types appear with a null list.
							inParam.mapPushList = nMap;
							inParam.strDevID = mDeviceUID;
							inParam.strDevName = mDeviceName;
							final boolean bStart = AVNetSDK
									.AV_StartPushAlarm(
											nDevice,
											inParam, outParam);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (bStart) {
										mPushed = true;
										int len = mTempList.size();
										// The device's old rows are deleted first, so the table
										// mirrors mTempList exactly and unchecked channels drop
										// out.
										mDB.delete(
												"pushs",
												"deviceId=?",
												new String[] { String
														.valueOf(mDeviceId) });
										long pushTime = System
												.currentTimeMillis();
										for (int i = 0; i < len; i++) {
											String sql = "INSERT INTO pushs(channelId,deviceId,type,uid,period,pushtype) VALUES(?,?,?,?,?,?)";
											ListElement l = mTempList
													.get(i);
											// Converts the period in seconds to a millisecond
											// expiry time. Example: 7 days is 604,800 s, giving
											// now + 604,800,000 ms.
											long periodTime = pushTime + period*1000;
											String parent =null;
											// Disk children are stored under their own type name
											// through the group index; other channels are stored
											// under their parent type.
											if(l.getParent() == -2){
												parent = PUSHTYPE[l.getGroupId()];
											}else{
												parent = PUSHTYPE[l.getParent()];
											}
											mDB.execSQL(
													sql,
													new Object[] { l.getId(),
															mDeviceId,
															parent,
															mDeviceUID,
															periodTime,mPushType});
										}
										try {
											SharedPreferences preference = getSharedPreferences(
													PREFERENCE,MODE_PRIVATE);

											SharedPreferences.Editor editor = preference
													.edit();
											editor.putString(
													String.valueOf(mDeviceId),
													mPeriodDay.getText()
															.toString());
											editor.commit();
										} catch (Exception e) {
											e.printStackTrace();
										}
										showToast(R.string.push_success);
										// mPushed is now true, so exit returns RESULT_OK.
										exit();
									}else{
										showToast(R.string.push_failed);
									}
								}
							});

							// Logout runs whether or not pushing started; the UI runnable above is
							// only posted and may run after this.
							AVNetSDK
									.AV_Logout(nDevice);
							dismissDialog();
						}
					}.start();
				} else {
					showToast(R.string.no_data);
				}
			}
		});

		mAdapter = new TreeViewAdapter(this);
		setListAdapter(mAdapter);
	}

	/**
	 * Returns the validity period in seconds for 1-365 days, otherwise -1 after a toast and
	 * focusing the field. Example: "30" gives 2,592,000; non-numeric text throws during parsing
	 * and gives -1.
	 */
	private long ValidForInput() {
		long l = -1;
		if (mPeriodDay.getText().toString() == null
				|| mPeriodDay.getText().toString().trim().length() <= 0) {
			showToast(R.string.period_out);
			return l;
		}

		try {
			int day = Integer.parseInt(mPeriodDay.getText().toString());
			if (day >= 1 && day <= 365) {
				l = day * 24 * 3600l;
			} else {
				showToast(R.string.period_out);
				mPeriodDay.requestFocus();
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(R.string.period_out);
			mPeriodDay.requestFocus();
		}

		return l;
	}

	/**
	 * Posts a modal alert to the UI thread; its confirm button also closes the progress dialog.
	 */
	private void showMyDialog(final int resId) {
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				new AlertDialog.Builder(DevicePushChannelActivity.this)
				.setTitle(R.string.dahua)
				.setMessage(resId)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dismissDialog();
							}

						}).show();
			}
			
		} );
	
	}

	/**
	 * The field is set to null after dismissing, so later calls from the worker, the alert or
	 * onDestroy do nothing.
	 */
	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Logs in with the credentials from the devices row; if several rows match, the last login
	 * handle is returned, and null comes back when no row matches or login fails.
	 */
	private AV_HANDLE loginDevice() {
		AV_HANDLE device = null;
		String sql = "SELECT ip,port,username,password FROM devices WHERE id = "
				+ mDeviceId;
		Cursor mCursor = mDB.rawQuery(sql, null);
		while (mCursor.moveToNext()) {
			AV_IN_Login inLoginParm = new AV_IN_Login();
			AV_OUT_Login outLoginParam = new AV_OUT_Login();
			inLoginParm.strDevIP = mCursor.getString(0);
			inLoginParm.nDevPort = mCursor.getInt(1);
			inLoginParm.strUsername = mCursor.getString(2);
			inLoginParm.strPassword = mCursor.getString(3);
			inLoginParm.nSpecCap = 0;
			device = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
		}
		mCursor.close();
		return device;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back goes through exit, so the caller always receives a result code.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position indexes mParentList because the adapter shows that list.
		mCurrent = mParentList.get(position);
		if (mCurrent.isMhasChild()) {
			if (mCurrent.isExpanded()) {
				mCurrent.setExpanded(false);
				ArrayList<ListElement> temp = new ArrayList<ListElement>();
				// Collapsing removes the following rows with a deeper level (the header's
				// children) and stops at the next row of equal or lower level.
				for (int i = position + 1; i < mParentList.size()
						&& mCurrent.getLevel() < mParentList.get(i).getLevel(); i++) {
					temp.add(mParentList.get(i));
				}
				mParentList.removeAll(temp);
				mAdapter.notifyDataSetChanged();
			} else {
				mCurrent.setExpanded(true);
				int level = mCurrent.getLevel();
				int nextLevel = level + 1;
				// walking backwards and always inserting right after the parent keeps the children in order
				for (int i = mAllList.size() - 1, j = 1; i > 0; i--) {
					// Children are found by matching their parent to the header id: 0-2 for type
					// headers, DISKALARM for the disk header.
					if (mCurrent.getId() == mAllList.get(i).getParent()) {
						mAllList.get(i).setLevel(nextLevel);
						mAllList.get(i).setExpanded(false);
						mParentList.add(position + j, mAllList.get(i));
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		} else {
			// Tapping a leaf toggles its check icon and its place in mTempList directly, without
			// refreshing the adapter.
			mIconView = ((RelativeLayout) v)
					.findViewById(R.id.change_item_icon);
			if (mCurrent.isShow()) {
				mCurrent.setIsFavorite(0);
				mTempList.remove(mCurrent);
				mIconView.setVisibility(View.GONE);
				mCurrent.setShow(false);
			} else {
				mTempList.add(mCurrent);
				mIconView.setVisibility(View.VISIBLE);
				mCurrent.setShow(true);
				v.invalidate();
			}
		}
	}

	@Override
	protected void onDestroy() {
		dismissDialog();
		if (mDB != null && mDB.isOpen()) {
			mDB.close();
			mDB = null;
		}
		super.onDestroy();
	}

	/**
	 * RESULT_OK is returned only after a successful push on this screen.
	 */
	private void exit() {
		if (mPushed) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * One pushs row of this device: channel id and type name, used to check channels that are
	 * already pushed.
	 */
	class PushBean {
		private int id;
		private int channelId;
		private String type;

		public PushBean(int id, int channelId, String type) {
			this.id = id;
			this.channelId = channelId;
			this.type = type;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public int getChannelId() {
			return channelId;
		}

		public void setChannelId(int channelId) {
			this.channelId = channelId;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

	}

	
	/**
	 * Binds mParentList: headers show an expand or collapse icon, and children are indented with a
	 * check icon when isShow is set.
	 */
	private class TreeViewAdapter extends BaseAdapter {
		 private int mIconCollapse = R.drawable.list_item_off;
		 private int mIconExpand = R.drawable.list_item_on;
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
			// Returns the position rather than the element; callers read mParentList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.changel_item, null);
				holder = new ViewHolder();
				holder.Expandicon = (ImageView) convertView
						.findViewById(R.id.changel_id);
				holder.deviceIcon = (ImageView) convertView
						.findViewById(R.id.changel_icon);
				holder.deviceName = (TextView) convertView
						.findViewById(R.id.changel_item_dname);
				holder.channelName = (TextView) convertView
						.findViewById(R.id.changel_item_cname);
				holder.channelIcon = (ImageView) convertView
						.findViewById(R.id.change_item_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Visibilities are reset on each bind because a recycled row may have shown either
			// kind of element.
			convertView.setVisibility(View.VISIBLE);
			holder.deviceIcon.setVisibility(View.GONE);
			holder.channelName.setVisibility(View.GONE);
			holder.channelIcon.setVisibility(View.GONE);

			int level = mParentList.get(position).getLevel();
			// Indents 35 px per level; children override this below with one level less.
			holder.Expandicon.setPadding(
					35 * (level),
					holder.Expandicon.getPaddingTop(),
					0,
					holder.Expandicon.getPaddingBottom());
			ListElement l = mParentList.get(position);
			holder.channelIcon.setVisibility(View.GONE);
			holder.deviceName.setTextColor(Color.rgb(90, 90, 90));
			holder.channelName.setTextColor(Color.rgb(90, 90, 90));
			if (!l.isMhasParent()) {
				convertView.setBackgroundResource(R.drawable.list_item_parent);
				holder.deviceName.setText(l.getName());
				holder.Expandicon.setVisibility(View.VISIBLE);
				if(l.isExpanded()){
					holder.Expandicon.setImageResource(mIconExpand);
				}else{
					holder.Expandicon.setImageResource(mIconCollapse);
				}
			} else {
				convertView.setBackgroundResource(R.drawable.list_item_child);
				holder.Expandicon.setPadding(35 * (level-1),
						holder.Expandicon.getPaddingTop(),
						0,
						holder.Expandicon.getPaddingBottom());
				holder.Expandicon.setVisibility(View.INVISIBLE);
				holder.deviceIcon.setVisibility(View.VISIBLE);
				holder.deviceIcon.setImageResource(R.drawable.dss_channel);
				holder.deviceName.setText(l.getName());
				if(l.isShow()){
					holder.channelIcon.setVisibility(View.VISIBLE);
				}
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
		/**
		 * Ignores the passed id; it marks the event and wakes the waiting worker, which then reads
		 * the id from C2DMessaging itself.
		 */
		@Override
		public void getRegisiterId(String id) {
			synchronized (mEvent) {
				mEvent.setEvent();
				mEvent.notify();
			}
		}

	
}
