/*
 * Lists every device stored in the local SQLite table devices and marks each one by whether it has
 * a row in pushs. From the list the user can open a per-channel push screen or cancel a device's
 * push alarm. setData builds rows as maps whose name value ends in a ",1" or ",0" flag, and
 * getView splits that flag to choose the check icon. Each action shows a progress dialog,
 * increments mDbUsers and starts a worker thread that logs in through loginDevice, calls the SDK,
 * logs out and then calls releaseDb. mDbUsers and mDestroyed together let onDestroy put off
 * closing mDB until the last worker has finished.
 */
package com.mm.android.direct.boshilite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarmStop;
import com.mm.android.avnetsdk.param.AV_IN_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_QueryIOControlState;
import com.mm.android.avnetsdk.param.E_ConfigType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicePushActivity extends ListActivity {
	/**
	 * Each row from this query becomes a devData entry; its id column feeds loginDevice and the
	 * pushs lookup in setData.
	 */
	private static final String SQL = "SELECT id,devicename FROM devices";

	/**
	 * Draws one row per devData entry; getCount reads devData directly, so setData's
	 * clear-and-refill shows up after notifyDataSetChanged.
	 */
	private class myAdapter extends ArrayAdapter<Object> {
		private LayoutInflater mInflater;
		private int mResouce;

		class ViewHolder {
			TextView deviceName;
			ImageView deviceIcon;
		}

		@Override
		public int getCount() {
			return devData.size();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Caches the two child views in the row's tag so that recycled rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(mResouce, null);

				holder.deviceName = (TextView) convertView
						.findViewById(R.id.device_push_desc);
				holder.deviceIcon = (ImageView) convertView
						.findViewById(R.id.device_push_icon);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The name value is "<devicename>,<flag>" from setData; for example "Gate,1" gives
			// pushs[0]="Gate" and pushs[1]="1", so the icon is drawn checked.
			String deviceId = devData.get(position).get("id").toString();
			final String[] pushs = String.valueOf(
					devData.get(position).get("name")).split(",");
			// The device id is kept as the TextView's hint so onListItemClick can recover it from
			// the clicked view alone.
			holder.deviceName.setHint(deviceId);
			holder.deviceName.setText(pushs[0]);
			if (pushs[1].equals("0")) {
				// The icon's tag mirrors the flag, so the click listener can tell the current
				// state without rereading devData.
				holder.deviceIcon.setTag("off");
				holder.deviceIcon.setImageResource(R.drawable.grid_check_off);
			} else {
				holder.deviceIcon.setTag("on");
				holder.deviceIcon.setImageResource(R.drawable.grid_check_on);
			}

			final String tempId = deviceId;
			final String deviceName = pushs[0];
			holder.deviceIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A checked ("on") icon asks to cancel the push; an unchecked one opens the
					// channel screen instead.
					if (!v.getTag().equals("off")) {
						new AlertDialog.Builder(DevicePushActivity.this)
								.setMessage(R.string.delete_push)
								.setTitle(R.string.dahua)
								.setCancelable(false)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {
												mProgressDialog = ProgressDialog
														.show(DevicePushActivity.this,
																getString(R.string.wait),
																getString(R.string.connect));
												mProgressDialog
														.setCancelable(false);
												// Counts this worker as a user of mDB so onDestroy
												// will not close the database while the thread still
												// queries it; each return path of the thread below
												// ends in releaseDb.
												mDbUsers++;
												new Thread() {
													public void run() {
														AV_HANDLE device = loginDevice(Integer
																.parseInt(tempId));
														if (null != device) {
															// Filtered devices get a notice dialog instead, and
															// confirming that dialog dismisses the progress
															// dialog.
															if (UIUtility
																	.filtrateDevice(device)) {
																showMyDialog(R.string.not_support_device);
																releaseDb();
																return;
															}
															AV_IN_PushAlarmStop inParam = new AV_IN_PushAlarmStop();
															// REGISITERID is the registration id read from
															// shared preferences in setData, and it is passed to
															// name the registration to stop.
															inParam.strRegisterID = REGISITERID;
															Log.d("C2DM",
																	"go to delete");
															final boolean bStop = AVNetSDK
																	.AV_StopPushAlarm(
																			device,
																			inParam);
															// Database and adapter changes are posted to the UI
															// thread; on success the pushs row is deleted and
															// setData rebuilds devData, so the icon flips to
															// off.
															runOnUiThread(new Runnable() {

																@Override
																public void run() {
																	if (bStop) {
																		mDB.delete(
																				"pushs",
																				"deviceId = ?",
																				new String[] { tempId });
																		setData();
																		adapter.notifyDataSetChanged();
																		showToast(R.string.cancel_push);
																	} else {
																		showToast(R.string.cancel_push_failed);
																	}
																}
															});
															// Logout follows the posting of the UI update, not
															// its execution; the posted runnable uses only bStop
															// and tempId, not the handle.
															AVNetSDK.AV_Logout(device);
														}
														dismissDialog();
														releaseDb();
													}
												}.start();
											}
										})
								.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										}).show();
					} else {

						openPushList(Integer.parseInt(tempId), deviceName);

					}
				}
			});
			return convertView;
		}

		/**
		 * Shows a dialog from any thread by posting it to the UI thread; confirming the dialog
		 * dismisses the progress dialog.
		 */
		private void showMyDialog(final int resId) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					new AlertDialog.Builder(DevicePushActivity.this)
							.setTitle(R.string.dahua)
							.setMessage(resId)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											dismissDialog();
										}
									}).show();

				}
			});
		}

		public myAdapter(Context context, int textViewResourceId,
				List objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
			mResouce = textViewResourceId;
		}

	}

	/**
	 * Preference file and key under which the push registration id is stored; both are read on
	 * every setData.
	 */
	private static final String PREFERENCE = "com.google.android.c2dm";
	private static final String PREKEY = "dm_registration";
	private static final String PUSH_SQL = "SELECT id FROM pushs WHERE deviceId = ?";
	private List<Map<String, Object>> devData;
	private myAdapter adapter;
	private SQLiteDatabase mDB;
	private MsgHelper mHelper;
	private ProgressDialog mProgressDialog;
	/** Worker threads still using mDB; only touched on the UI thread. */
	private int mDbUsers = 0;
	/**
	 * Set in onDestroy and checked in releaseDb, so the worker that drops mDbUsers to zero closes
	 * mDB.
	 */
	private boolean mDestroyed = false;
	private String REGISITERID = null;

	private Toast mToast;

	/**
	 * Reuses one Toast so repeated messages replace each other instead of queueing; nothing is
	 * shown once the activity is finishing, and the duration is reset to short on every call.
	 */
	private void showToast(final int resId) {
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mToast == null) {
						mToast = Toast.makeText(DevicePushActivity.this, resId,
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
		setContentView(R.layout.device_manager);
		mHelper = MsgHelper.instance();
		Button btnLeft = (Button) findViewById(R.id.title_left);
		btnLeft.setVisibility(View.INVISIBLE);

		ImageView btnLeftImg = (ImageView) findViewById(R.id.title_left_image);
		btnLeftImg.setVisibility(View.VISIBLE);
		btnLeftImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				
				finish();
			}
		});

		TextView titleName = (TextView) findViewById(R.id.title_center);
		titleName.setText(R.string.push);
		devData = new ArrayList<Map<String, Object>>();
		// The same database file is opened by DeviceTalkActivity; here it is closed in onDestroy
		// or by the last releaseDb.
		mDB = openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE,
				null);
		// Fills devData and REGISITERID before the adapter wraps that same list instance.
		setData();
		adapter = new myAdapter(this, R.layout.device_push_item, devData);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A row click recovers the device id from the hint set in getView and opens the channel
		// screen, as tapping an unchecked icon does.
		RelativeLayout layout = (RelativeLayout) v;
		TextView name = (TextView) layout
				.findViewById(R.id.device_push_desc);
		final String push_name = name.getText().toString();
		final int push_deviceId = Integer.parseInt(name.getHint()
				.toString());
		openPushList(push_deviceId, push_name);
	}

	/**
	 * Logs in on a worker thread, reads the device's uid and its alarm input count, logs out and
	 * starts DevicePushChannelActivity with name, id, uid and alarmCount. A RESULT_OK from that
	 * screen triggers a reload in onActivityResult. On login failure loginDevice has already shown
	 * the error; on query failure a timeout dialog is shown.
	 */
	private void openPushList(final int deviceID, final String devName)
	{
		
		mProgressDialog = ProgressDialog.show(DevicePushActivity.this,
				getString(R.string.wait),
				getString(R.string.connect));
		mProgressDialog.setCancelable(false);
		mDbUsers++;
		new Thread() {
			public void run() {

				AV_HANDLE device = loginDevice(deviceID);
				if (null != device) {
					
					String uidString = null;
					String sql = "SELECT uid FROM devices WHERE id = "
							+ deviceID;
					Cursor c = mDB.rawQuery(sql, null);
					// The loop keeps the last matching row; when there is none, uidString stays
					// null and is sent as a null extra.
					while (c.moveToNext()) {
						uidString = c.getString(0);
					}
					c.close();
					
					AV_IN_QueryIOControlState ioInParam = new AV_IN_QueryIOControlState();
					ioInParam.emType = 1;

					AV_OUT_QueryIOControlState ioOutParam = new AV_OUT_QueryIOControlState();

					final boolean query = AVNetSDK.AV_QueryIOControlState(
							device, ioInParam, ioOutParam);
					if (query) {
						int alarmInCount = ioOutParam.maxAlarmChannelCout;
						AVNetSDK.AV_Logout(device);

						Intent i = new Intent();
						i.putExtra("name", devName);
						i.putExtra("id", deviceID);
						i.putExtra("uid", uidString);
						i.putExtra("alarmCount", alarmInCount);
						i.setClass(getApplicationContext(),
								DevicePushChannelActivity.class);
						startActivityForResult(i, 0);
						overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
					} else {
						AVNetSDK.AV_Logout(device);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								new AlertDialog.Builder(DevicePushActivity.this)
										.setTitle(R.string.dahua)
										.setMessage(R.string.time_out)
										.setCancelable(false)
										.setPositiveButton(R.string.confirm,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
													}
												}).show();
								dismissDialog();
							}
						});
					}
				}

				// releaseDb runs on every path, including a failed login, and balances the
				// mDbUsers++ above.
				dismissDialog();
				releaseDb();
		
			}
		}.start();
		
	}
	
	
	/**
	 * Nulling the field after dismiss means several paths can call this for the same dialog
	 * without harm.
	 */
	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Called by a worker when it is done with mDB; the last one closes it after destroy.
	 */
	private void releaseDb() {
		// The decrement is posted to the UI thread so it stays ordered with the increments and
		// with onDestroy. For example, two workers and then destroy: the count is 2, the first
		// release leaves 1 and nothing closes, the second leaves 0 and closes mDB.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mDbUsers--;
				if (mDestroyed && mDbUsers == 0 && mDB != null && mDB.isOpen()) {
					mDB.close();
					mDB = null;
				}
			}
		});
	}

	/**
	 * Rebuilds devData in place. It first purges pushs rows whose period is earlier than the
	 * current time in milliseconds, then appends ",1" to each device name if any pushs row remains
	 * for it, else ",0". It also refreshes REGISITERID, which is null when no registration was
	 * stored.
	 */
	private void setData() {
		REGISITERID = getSharedPreferences(PREFERENCE, MODE_PRIVATE).getString(
				PREKEY, null);
		Cursor cursor = mDB.rawQuery(SQL, null);
		devData.clear();
		long nowTimes = System.currentTimeMillis();
		// Expired subscriptions are dropped before the per-device lookup, so a push whose period
		// has passed shows as off.
		mDB.delete("pushs", "period < ?", new String[] { String.valueOf(nowTimes) });
		while (cursor.moveToNext()) {
			int dId = cursor.getInt(0);
			String name = cursor.getString(1);

			// suffix flags whether the device has a push subscription
			Cursor c = mDB.rawQuery(PUSH_SQL,
					new String[] { String.valueOf(dId) });
			if (c.getCount() > 0) {
				name += ",1";
			} else {
				name += ",0";
			}
			c.close();
			Map<String, Object> devMap = new HashMap<String, Object>();
			devMap.put("id", dId);
			devMap.put("name", name);
			devData.add(devMap);
		}
		cursor.close();
	}

	/**
	 * Looks up the connection details for the id and logs in through AVNetSDK. It returns null if
	 * no row matches or the login fails; on a failed login it shows an error dialog with the
	 * message for the SDK error code and dismisses the progress dialog. On success it also fetches
	 * the channel names and syncs them into channels. The caller owns the returned handle and logs
	 * out.
	 */
	private AV_HANDLE loginDevice(final int deviceid) {
		AV_HANDLE nDevice = null;
		String sql = "SELECT ip,port,username,password FROM devices WHERE id = "
				+ deviceid;
		Cursor c = mDB.rawQuery(sql, null);
		while (c.moveToNext()) {
			AV_IN_Login inLoginParm = new AV_IN_Login();
			AV_OUT_Login outLoginParam = new AV_OUT_Login();
			inLoginParm.strDevIP = c.getString(0);
			inLoginParm.nDevPort = c.getInt(1);
			inLoginParm.strUsername = c.getString(2);
			inLoginParm.strPassword = c.getString(3);
			inLoginParm.nSpecCap = 0;
			nDevice = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
			if (nDevice == null) {
				final AV_OUT_Login outParam = outLoginParam;

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						new AlertDialog.Builder(DevicePushActivity.this)
								.setTitle(R.string.dahua)
								.setMessage(
										mHelper.getMsg(outParam.emErrorCode))
								.setCancelable(false)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();
						dismissDialog();
					}
				});
			} else {
				AV_HANDLE device = nDevice;
				AV_IN_Config inParam = new AV_IN_Config();
				AV_OUT_Config outParam = new AV_OUT_Config();
				inParam.type = E_ConfigType.CHANNEL_NAME;

				boolean bGet = AVNetSDK.AV_GetDeviceConfig(device, inParam,
						outParam);
				if (bGet)
					updateLocalName((String[]) outParam.value, deviceid);
			}
		}

		c.close();
		return nDevice;
	}

	/**
	 * Makes the channels rows for did match the device's list, assuming the stored nums run
	 * 0..n-1. For example, with 4 stored and 6 reported, nothing is deleted, nums 0–3 are renamed
	 * and 4–5 inserted. With 2 reported, nums 2 and 3 are deleted and 0–1 renamed. In both cases
	 * devices.channelcount becomes len.
	 */
	private void updateLocalName(String[] channelNames, int did) {
		if (null == channelNames) {
			return;
		}
		int len = channelNames.length;
		// Deleting the surplus first makes the count below equal the number of rows that can be
		// updated in place.
		mDB.delete("channels", "did=? and num >=?", new String[] {
				String.valueOf(did), String.valueOf(len) });
		String insertChannelSql = "INSERT INTO channels(did,num,name) VALUES(?,?,?)";
		String sql = "UPDATE channels SET name =?  WHERE did = ? and num = ?";

		String maxSql = "SELECT count(*) FROM channels WHERE did = " + did;
		Cursor c = mDB.rawQuery(maxSql, null);// 接上原来的通道
		int preCount = 0;
		while (c.moveToNext()) {
			preCount = c.getInt(0);
		}
		c.close();

		for (int i = 0; i < len; i++) {
			if (i < preCount) {
				mDB.execSQL(
						sql,
						new Object[] { channelNames[i],
								Integer.valueOf(did), Integer.valueOf(i) });
			} else {
				mDB.execSQL(insertChannelSql, new Object[] {
						Integer.valueOf(did), Integer.valueOf(i),
						channelNames[i] });
			}
		}
		String sqlUpdate = "UPDATE devices SET channelcount = " + len
				+ " WHERE id= " + did;
		mDB.execSQL(sqlUpdate);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		System.gc();
		// Only a RESULT_OK from the channel screen reloads the list, so subscription changes made
		// there appear here.
		if (resultCode == RESULT_OK) {
			
			setData();
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		dismissDialog();
		mDestroyed = true;
		// If workers still hold mDB, closing is left to the last releaseDb.
		if (mDbUsers == 0 && mDB != null && mDB.isOpen()) {
			mDB.close();
			mDB = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back press reports RESULT_OK to the caller before the default handling finishes the
		// activity.
		if(KeyEvent.KEYCODE_BACK == keyCode){
			setResult(RESULT_OK,null);
		}
		
		return super.onKeyDown(keyCode, event);
	}

}
