/*
 * Shows a drop-down popup listing one device's alarm channels, each with a check icon, and lets
 * the user switch channels on or off on the device. The constructor loads the cached rows for the
 * device from the local alarmchannel table. showPopWindow then queries the device, rewrites that
 * table from the reply, reloads the list and builds one row per channel. Each tap flips a row's
 * state, records it, and sends the whole state map back to the device. A failed query or send
 * shows a dialog whose button calls dismiss.
 */
package com.mm.android.direct.boshilite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_IOControl;
import com.mm.android.avnetsdk.param.AV_IN_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_OUT_QueryIOControlState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class AlarmPopWindow {
	
	private Context mContext;
	private PopupWindow mPopWindow;
	private LinearLayout mParent;
	
	private SQLiteDatabase mDataBase;
	private MsgHelper mHelper;
	private AV_HANDLE mDevice;
	private int mDeviceId;
	private List<AlarmBean> mAlarmList = new ArrayList<AlarmBean>();
	private int mAlarmCount;
	/**
	 * Control type the device accepted in QueryIOState, 7 or 2; SendIOState sends it back and
	 * IconClick uses it to pick the "off" value.
	 */
	private int mAlarmType;
	/**
	 * Channel-to-state map from the device reply, null until a query succeeds; IconClick writes
	 * into it and SendIOState resends it whole.
	 */
	private HashMap<Integer, Integer> mAlarmMap;
	private PopDismissListener mListener;
	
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
	
	public AlarmPopWindow(Context context, SQLiteDatabase dataBase, MsgHelper helper, AV_HANDLE device, int deviceId){
		this.mContext = context; 
		this.mDataBase = dataBase;
		this.mHelper = helper;
		this.mDevice = device;
		this.mDeviceId = deviceId;
		getAlarmLocal();
	}

	/**
	 * Notified when the popup window is dismissed.
	 */
	public interface PopDismissListener{
		public void onDismiss();
	}
	
	public void setDismissListener(PopDismissListener listener){
		this.mListener = listener;
	}

	/**
	 * Shows the alarm list below the given view.
	 */
	public boolean showPopWindow(View v, int w, int h, int xOff, int yOff){
		// Without a context nothing can be inflated, so no popup is shown and false is returned.
		if(mContext == null){
			return false;
		}else{
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View pop = inflater.inflate(R.layout.alarm_list, null);
			
			mParent = (LinearLayout) pop.findViewById(R.id.alarm_layout);

			pop.setBackgroundResource(R.drawable.leba_bg_mid_unselected);
			InitUI(pop);
			
			mPopWindow = new PopupWindow(pop, w, h);
			// A non-null background lets the focusable popup close on a touch outside it or on the
			// back key.
			mPopWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopWindow.setFocusable(true);
			mPopWindow.update();
			mPopWindow.showAsDropDown(v, xOff, yOff);
			mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					if(mListener != null){
						mListener.onDismiss();
					}
				}
			});
		}
		return true;
	}

	public void dismiss() {
		if (mPopWindow != null && mPopWindow.isShowing()) {
			mPopWindow.dismiss();
		}
	}

	/**
	 * Loads the alarm channels of this device from the local database.
	 */
	private void getAlarmLocal() {
		// Cleared first because this runs again after every table rewrite in updateLocal;
		// otherwise rows would repeat.
		mAlarmList.clear();
		String alarmSql = "SELECT id,name,num,state FROM alarmchannel WHERE did = "+mDeviceId;
		Cursor c = mDataBase.rawQuery(alarmSql, null);
		while(c.moveToNext()){
			// The SELECT returns id, name, num, state, so index 0 is id, 2 is num, 3 is state and
			// 1 is name.
			AlarmBean bean = new AlarmBean(c.getInt(0), c.getInt(2), mDeviceId, c.getInt(3), c.getString(1));
			mAlarmList.add(bean);
		}
		c.close();
	}
	private void InitUI(View pop) {
		// query the device state first, then build one row per alarm channel
		QueryIOState();
		// The list is empty either because nothing is stored or because the device query failed
		// and cleared it; no rows are added then.
		if(mAlarmList == null || mAlarmList.isEmpty()){
			return;
		}
		
		for (int j = 0; j < mAlarmList.size(); j++) {
			final int position = j;

			RelativeLayout item = (RelativeLayout) View.inflate(mContext,
			        R.layout.alarm_item, null);
			TextView deviceName = (TextView) item.findViewById(R.id.device_push_desc);
			deviceName.setText(mAlarmList.get(position).name);
			deviceName.setHint(String.valueOf(mAlarmList.get(position).num));
			ImageView deviceIcon = (ImageView)item.findViewById(R.id.device_push_icon);
			// Only state 1 counts as on; any other stored value, such as 0 or 2, shows as off.
			if(mAlarmList.get(position).state == 1){
				// IconClick reads only this tag to decide the toggle, so it must match the image
				// drawn.
				deviceIcon.setTag("on");
				deviceIcon.setImageResource(R.drawable.grid_check_on);
			}else{
				deviceIcon.setTag("off");
				deviceIcon.setImageResource(R.drawable.grid_check_off);
			}
			
			deviceIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					IconClick((ImageView)v, position);
				}
			});
			
			item.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					ImageView icon = (ImageView)item.findViewById(R.id.device_push_icon);
					IconClick(icon, position);
				}
			});
	
			mParent.addView(item);
	
		}
	}
	private void SendIOState() {
		if(mDevice != null){
			AV_IN_IOControl param = new AV_IN_IOControl();
			param.emType = mAlarmType;
			// The whole map goes out on every send, so all channel states are restated, not only
			// the one just tapped.
			param.states = mAlarmMap;
			try {
				boolean outResult = AVNetSDK.AV_IOControl(mDevice, param);
				if(!outResult){
					showMyDialog(R.string.alarm_out_failed, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Toggles the channel state shown by the icon and sends it to the device.
	 * 
	 * @param v
	 * @param p
	 */
	private void IconClick(ImageView v, int p) {
		if (v.getTag().equals("on")) {
			v.setTag("off");
			v.setImageResource(R.drawable.grid_check_off);
			// The off value depends on the control type: 0 when the device accepted type 2,
			// otherwise 2. On is always 1.
			int state = (mAlarmType == 2 ? 0 : 2);
			mAlarmList.get(p).state = state;
			if(mAlarmMap != null){
				mAlarmMap.put(p, state);
			}
		} else {
			v.setTag("on");
			v.setImageResource(R.drawable.grid_check_on);
			mAlarmList.get(p).state = 1;
			if(mAlarmMap != null){
				mAlarmMap.put(p, 1);
			}
		}
		SendIOState();
	}
	private void QueryIOState(){
		// try type 7 first, fall back to type 2 when the device does not support it
		AV_IN_QueryIOControlState inParam = new AV_IN_QueryIOControlState();
    	inParam.emType = 7;
    	mAlarmType = 7;
    	AV_OUT_QueryIOControlState outParam = new AV_OUT_QueryIOControlState();
    	boolean result = AVNetSDK.AV_QueryIOControlState(mDevice, inParam, outParam);
    	if (!result) {
    		int error = CManager.instance().getLastError();
			// Only the not-supported error leads to a retry with type 2; any other error shows its
			// message, empties the list and stops.
			if(error != AVNetSDK.AV_ALARM_NOT_SUPPORT){
				showMyDialog(mHelper.getMsg(error), true);
				mAlarmList.clear();
				return;
			}else{
				inParam.emType = 2;
				mAlarmType = 2;
				outParam = new AV_OUT_QueryIOControlState();
				boolean outResult = AVNetSDK.AV_QueryIOControlState(mDevice, inParam, outParam);
				if(!outResult){
					showMyDialog(mHelper.getMsg(CManager.instance().getLastError()),true);
					mAlarmList.clear();
					return;
				}
			}
		}
    	mAlarmCount = outParam.maxAlarmChannelCout;
    	mAlarmMap = outParam.modes;
    	// The table is rewritten before InitUI builds rows, so rows show the device reply rather
    	// than the cached rows loaded by the constructor.
    	updateLocal(mAlarmCount, mAlarmMap);
	}
	/**
	 * Writes the queried alarm channels and their states to the local table.
	 * @param num number of alarm channels
	 * @param map channel states by channel number
	 */
	private void updateLocal(final int num, final HashMap<Integer, Integer> map) {
		// Drops stored channels at or above the reported count; with a count of 4, rows numbered 4
		// and higher are deleted.
		mDataBase.delete("alarmchannel", "did=? and num >=?", new String[]{String.valueOf(mDeviceId), String.valueOf(num)});
		String insertChannelSql = "INSERT INTO alarmchannel(did,num,name,state) VALUES(?,?,?,?)";
        String sql = "UPDATE alarmchannel SET state =?  WHERE did = ? and num = ?";
        String maxSql = "SELECT count(*) FROM alarmchannel WHERE did = "+mDeviceId;
        Cursor c = mDataBase.rawQuery(maxSql, null);
        int maxCount = 0;
        while(c.moveToNext()){
        	maxCount = c.getInt(0);
        }
        c.close();
		for(int i=0; i<num; i++){
			// Rows are matched by count: with 2 stored rows and num 4, channels 0 and 1 are
			// updated and channels 2 and 3 are inserted with names ending " 03" and " 04".
			if(i < maxCount){
				mDataBase.execSQL(sql, new Object[]{map.get(i), mDeviceId, i});
			}else{
				String s = mContext.getString(R.string.channel_id);
	            String channelName = new StringBuilder(s).append(" ").append(String.format("%02d", i+1)).toString();
	            mDataBase.execSQL(insertChannelSql, new Object[]{mDeviceId, i, channelName, map.get(i)});
			}
		}
		getAlarmLocal();
	}
	/**
	 * The dialog can only be closed by its button, which also closes the popup.
	 */
	private void showMyDialog(int msgId, boolean b) {
		new AlertDialog.Builder(mContext).setTitle(R.string.dahua).setMessage(msgId).setCancelable(false).
		setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				dismiss();
			}
		}).show();
	}
}
