/*
 * Lists one device's alarm-output channels from a local SQLite table, keeps them in step with the
 * device through AVNetSDK, and lets the user switch each output on or off. onCreate first loads
 * the cached rows and binds them to the list. It then logs in on a background thread, queries the
 * IO control state, and rewrites the table to match the reported channel count and modes before
 * refreshing the list on the UI thread. Each toggle updates both the list entry and the shared
 * mode map, then sends the whole map back to the device. Any failure or disconnect shows a dialog
 * whose confirm button logs out, closes the database and finishes the activity.
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_IOControl;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_QueryIOControlState;
import com.mm.android.avnetsdk.param.ConnectStatusListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Passed to the login as the connection listener, so a status change from the SDK calls
 * onConnectStatus.
 */
public class AlarmOutActivity extends ListActivity implements ConnectStatusListener{
	
	/**
	 * The adapter holds this same list instance, so getAlarmLocal clears and refills it rather
	 * than replacing it.
	 */
	private List<AlarmBean> mAlarmList = new ArrayList<AlarmBean>();
	private myAdapter mAdapter;
	private static final int BASECOUNT = 100;
	/**
	 * onActivityResult compares against the literal 100 + 1, which is the same value.
	 */
	private static final int OPENNAMEDIALOG = BASECOUNT +1;
	/**
	 * Stops a second rename dialog from opening before the first returns; onActivityResult resets
	 * it whatever the result.
	 */
	private boolean mIsOpenDialog = false;
	
	/**
	 * Chooses what a row click does: false opens the rename dialog, true toggles the output.
	 */
	private boolean mBPreview = false;
	
	/**
	 * Maps each channel index to its mode as reported by the device. IconClick edits it in place
	 * and SendIOState sends it whole; it stays null until the query succeeds.
	 */
	private HashMap<Integer, Integer> mAlarmMap;
	
	private ProgressDialog mProgressDialog = null;
	private Handler mHandler = new Handler();
	private int mDeviceId;
	private static final String DATABASENAME = "devicechannel.db";
	
	private SQLiteDatabase mDataBase;
	/**
	 * Login handle; it is null before login and after logout or a status callback.
	 */
	private AV_HANDLE mDevice;
	private int mAlarmCount;
	private Activity mActivity;
	/**
	 * The IO type the query succeeded with, 7 or 2. SendIOState reuses it, and IconClick uses it
	 * to pick the off value.
	 */
	private int mAlarmType;
	private MsgHelper mHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UIUtility.parseConfigXml(this);
		UIUtility.checkInit(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listtree);
		
		// InitData must run before InitUI, because the adapter is built around the list it fills
		// and uses mActivity as its context.
		InitData();
		InitUI();
		QueryIOState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		getAlarmLocal();
		mAdapter.notifyDataSetChanged();
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		RelativeLayout r = (RelativeLayout)v;
		
		if(!mBPreview)
		{
			openNameDialog(position);
		}
		else
		{
			ImageView  icon = (ImageView) r.findViewById(R.id.device_push_icon);
			IconClick(icon, position);
		}
	}
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mIsOpenDialog = false;
		// A RESULT_OK from the rename dialog reloads the rows from the database so the changed
		// name shows.
		if(requestCode == 100 + 1 && resultCode == RESULT_OK)
		{
			getAlarmLocal();
			mAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy()
	{
		// Releases the database and login here too, in case the activity ends without going
		// through exit().
		dismissDialog();
		clear();
		super.onDestroy();
	}
	
	private void openNameDialog(int position){
		if(!mIsOpenDialog){
			Intent i = new Intent();
			// Passes type 2, the device id and the list position as the channel number.
			i.putExtra("type", 2);
			i.putExtra("deviceId", mDeviceId);
			i.putExtra("num", position);
			i.setClass(getApplicationContext(), DialogActivity.class);
			startActivityForResult(i, OPENNAMEDIALOG);
			mIsOpenDialog = true;
		}
	}
	
	
	/**
	 * Binds each AlarmBean to a row showing its name and an on/off check icon; the row count comes
	 * from mAlarmList, not from the superclass.
	 */
	private class myAdapter extends ArrayAdapter<Object>
	{
		private LayoutInflater mInflater;
		private int mResouce;
		
		class ViewHolder
		{
			ImageView deviceIcon;
			TextView deviceName;
		}

		@Override
		public int getCount() {
			return mAlarmList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(mResouce, null);
				holder.deviceName = (TextView) convertView.findViewById(R.id.device_push_desc);
				holder.deviceIcon = (ImageView) convertView.findViewById(R.id.device_push_icon);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			convertView.setBackgroundResource(0);
			holder.deviceName.setText(mAlarmList.get(position).name);
			// The channel number is stored as the hint, not as visible text.
			holder.deviceName.setHint(String.valueOf(mAlarmList.get(position).num));
			// Only state 1 shows as on; 0, 2 or any other value shows the off icon. The tag
			// mirrors the icon so IconClick can read the current state.
			if(mAlarmList.get(position).state == 1)
			{
				holder.deviceIcon.setTag("on");
				holder.deviceIcon.setImageResource(R.drawable.grid_check_on);
			}
			else
			{
				holder.deviceIcon.setTag("off");
				holder.deviceIcon.setImageResource(R.drawable.grid_check_off);
			}
			// The listener is replaced on every bind, so a recycled row toggles its new position
			// rather than the old one.
			final int index = position;
			holder.deviceIcon.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					IconClick((ImageView)v, index);
				}
			});
			return convertView;
		}

		public myAdapter(Context context, int textViewResourceId, List objects) { 
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
			mResouce = textViewResourceId;
		}
	}
	
	private void InitData()
	{
		// Defaults to -1 when no id extra is given; no device row has that id.
		mDeviceId = getIntent().getIntExtra("id", -1);
		mActivity = this;
		mHelper = MsgHelper.instance();
		mDataBase = openOrCreateDatabase(DATABASENAME, MODE_PRIVATE, null);
		getAlarmLocal();
	}
	
	/**
	 * Rebuilds mAlarmList from every alarmchannel row of the device. An exception is printed and
	 * can leave the list empty or partly filled.
	 */
	private void getAlarmLocal()
	{
		if(isFinishing())
		{
			return;
		}
		try
		{
			mAlarmList.clear();
			String alarmSql = "SELECT id,name,num,state FROM alarmchannel WHERE did = " + mDeviceId;
			
			Cursor c = mDataBase.rawQuery(alarmSql, null);
			
			while(c.moveToNext()){
				// The selected columns are id, name, num, state, so indexes 0, 2, 3, 1 supply the
				// constructor's id, num, state and name.
				AlarmBean bean = new AlarmBean(c.getInt(0), c.getInt(2), mDeviceId, c.getInt(3), c.getString(1));
				mAlarmList.add(bean);
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	
	private void InitUI()
	{
		Button backButton  = (Button)findViewById(R.id.title_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exit();
			}
		});

		TextView title = (TextView)findViewById(R.id.title_center);
		title.setText(R.string.alarm_out);
		
		mAdapter = new myAdapter(mActivity, R.layout.device_push_item, mAlarmList);
		setListAdapter(mAdapter);
	}
	
	private void QueryIOState()
	{
		// Cannot be cancelled; it stays up until the query finishes or an error dialog's confirm
		// button dismisses it.
		mProgressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.wait), mActivity.getString(R.string.connect));
		mProgressDialog.setCancelable(false);
		
		new Thread()
		{
			public void run()
			{
				
				// Reuses an existing handle; otherwise it reads the connection details for
				// mDeviceId and logs in.
				if(mDevice == null)
				{
					String sql = "SELECT ip,port,username,password FROM devices WHERE id = " + mDeviceId;
					Cursor cursor = mDataBase.rawQuery(sql, null);
					
					AV_IN_Login inLoginParm = null;
					AV_OUT_Login mOutLoginParam = new AV_OUT_Login();
					
					// If several device rows match, the last one wins; if none match, inLoginParm
					// stays null and the login fails with AV_Login_Error.
					while(cursor.moveToNext())
					{
						inLoginParm = new AV_IN_Login();
						mOutLoginParam = new AV_OUT_Login();
						
						inLoginParm.strDevIP	= cursor.getString(0);
						inLoginParm.nDevPort	= cursor.getInt(1);
						inLoginParm.strUsername = cursor.getString(2);
						inLoginParm.strPassword = cursor.getString(3);
						inLoginParm.nSpecCap	= 0;
						inLoginParm.connStatusListener = AlarmOutActivity.this;
					}
					cursor.close();
					
					mDevice = AVNetSDK.AV_Login(inLoginParm, mOutLoginParam);
					if(mDevice == null)
					{
						showMyDialog(mHelper.getMsg(mOutLoginParam.emErrorCode), true);
						return;
					}
					else
					{
						// A device that filtrateDevice rejects gets an unsupported-device message,
						// and the screen closes.
						if(UIUtility.filtrateDevice(mDevice))
						{
							showMyDialog(R.string.not_support_device, true);
							return;
						}
					}
				}
				
				AV_IN_QueryIOControlState ioInParam = new AV_IN_QueryIOControlState();
				ioInParam.emType = 7;
				// Records which type succeeded so later sends use the same one.
				mAlarmType = 7;
				AV_OUT_QueryIOControlState ioOutParam = new AV_OUT_QueryIOControlState();			
				boolean query = AVNetSDK.AV_QueryIOControlState(mDevice, ioInParam, ioOutParam);
				if(!query)
				{
					int lastError = CManager.instance().getLastError();
					// Devices without support for type 7 are queried again with type 2
					if(lastError == AVNetSDK.AV_ALARM_NOT_SUPPORT)
					{
						ioInParam.emType = 2;
						mAlarmType = 2;
						ioOutParam = new AV_OUT_QueryIOControlState();			
						boolean outQuery = AVNetSDK.AV_QueryIOControlState(mDevice, ioInParam, ioOutParam);
						if(!outQuery)
						{
							showMyDialog(mHelper.getMsg(CManager.instance().getLastError()), true);
							return;
						}
					}
					else
					{
						showMyDialog(mHelper.getMsg(lastError), true);
						return;
					}
				}
				// updateLocal trims or extends the table to this count and writes these modes.
				mAlarmCount = ioOutParam.maxAlarmChannelCout;
				mAlarmMap = ioOutParam.modes;
				updateLocal(mAlarmCount, mAlarmMap);
				
				dismissDialog();
			}
		}.start();
	}
	
	
	/**
	 * Sends the full mode map with the query's type, and does nothing when not logged in. A failed
	 * send shows a message and closes the screen.
	 */
	private void SendIOState(){
		if(mDevice != null)
		{
			new Thread()
			{
				public void run()
				{
					AV_IN_IOControl inParam = new AV_IN_IOControl();
					inParam.emType = mAlarmType;
					inParam.states = mAlarmMap;
					
					boolean send = AVNetSDK.AV_IOControl(mDevice, inParam);
					if(!send)
					{
						showMyDialog(R.string.alarm_out_failed, true);
					}
				}
			}.start();
		}
	}
	
	/**
	 * Posts to the UI thread so background threads can call it. With close set to true, confirming
	 * also calls exit().
	 */
	private void showMyDialog(final int resId, final boolean close)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(mActivity)
				.setTitle(R.string.dahua)
				.setMessage(resId)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog();
						if(close)
						{
							exit();
						}
					}
				}).show();
			}
		});
	}
	
	/**
	 * Makes the table match the device. Rows numbered at or above num are deleted, existing
	 * numbers below it get their state updated, and missing ones are inserted with a default name.
	 * Example: with 6 cached rows and num 4, rows 4 and 5 are deleted and 0 to 3 are updated; with
	 * 2 cached rows and num 4, rows 0 and 1 are updated and 2 and 3 are inserted.
	 */
	private void updateLocal(final int num, HashMap<Integer, Integer> map){
		
		if(isFinishing() || mDataBase == null)
		{
			return;
		}
		try{
			mDataBase.delete("alarmchannel", "did=? and num >=?", new String[]{String.valueOf(mDeviceId), String.valueOf(num)});
			String insertChannelSql = "INSERT INTO alarmchannel(did,num,name,state) VALUES(?,?,?,?)";
			String sql = "UPDATE alarmchannel SET state =?  WHERE did = ? and num = ?";
			// Counted after the delete, so preCount is at most num. Numbers below preCount are
			// taken to exist already and are updated.
			String maxSql = "SELECT count(*) FROM alarmchannel WHERE did = " + mDeviceId;
			Cursor c = mDataBase.rawQuery(maxSql, null);
			int preCount = 0;
			while (c.moveToNext()){
				preCount = c.getInt(0);
			}
			c.close();
			for(int i = 0; i < num; i++){
				if(i < preCount){
					mDataBase.execSQL(sql, new Object[]{map.get(i), mDeviceId, i});
				}else {
					String s = (mActivity.getString(R.string.channel_id));
					// Index 0 becomes the localized channel label followed by " 01".
					String channelName = s + " " + String.format("%02d", i + 1);
					mDataBase.execSQL(insertChannelSql, new Object[]{mDeviceId, i, channelName, map.get(i)});
				}
			}
			
			// Runs on the UI thread because this method is called from the query thread.
			mHandler.post(new Runnable(){
				public void run(){
					if(mAdapter != null){
						getAlarmLocal();
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void dismissDialog()
	{
		if(mProgressDialog != null && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
			// Nulled after dismissing, so a later call, such as from onDestroy, does nothing.
			mProgressDialog = null;
		}
	}
	
	/**
	 * onDestroy calls clear() again afterwards; it does nothing once both fields are null.
	 */
	private void exit(){
		clear();
		mActivity.finish();
	}
	
	private void clear(){
		if(mDataBase != null && mDataBase.isOpen())
		{
			mDataBase.close();
			mDataBase = null;
		}
		if(mDevice != null)
		{
			AVNetSDK.AV_Logout(mDevice);
			mDevice = null;
		}
	}
	
	private void IconClick(ImageView view, int position){
		// Turning an output off writes 2, or 0 when the query used type 2; turning it on writes 1.
		// The map is keyed by list position.
		if(view.getTag().equals("on"))
		{
			view.setTag("off");
			view.setImageResource(R.drawable.grid_check_off);
			int state = 2;
			if(mAlarmType == 2)
			{
				state = 0;
			}
			mAlarmList.get(position).state = state;
			if(mAlarmMap != null){
				mAlarmMap.put(position, state);
			}
		}
		else
		{
			view.setTag("on");
			view.setImageResource(R.drawable.grid_check_on);
			mAlarmList.get(position).state = 1;
			if(mAlarmMap != null){
				mAlarmMap.put(position, 1);
			}
		}
		// Every toggle sends the whole map, not only the changed entry.
		SendIOState();
	}
	
	class AlarmBean{
		int id;
		private int num;
		int dId;
		private int state;
		private String name;
		
		public AlarmBean(int id, int num, int did, int state, String name){
			this.id = id;
			this.num = num;
			this.dId = did;
			this.state = state;
			this.name = name;
		}
	}

	/**
	 * Whatever bOnline says, this clears the handle, so clear() will not log out. It then shows a
	 * disconnect message that closes the screen.
	 */
	public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline, String strDevIp,
			int devPort, Object refUserParam) {
		mDevice = null;
		showMyDialog(R.string.device_disconnect, true);
		return 0;
	}
}
