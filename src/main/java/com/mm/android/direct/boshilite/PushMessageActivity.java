/*
 * Shows the alarm push messages stored in the "pushMessage" SharedPreferences as a list, with the
 * highest numeric key first, and lets the user open them, mark them read and delete them. InitData
 * parses each stored "::"-separated value into a row map in mDeviceList, and the inner adapter
 * reads that field directly. Every change to the preferences is therefore followed by InitData and
 * then notifyDataSetChanged. Tapping a row marks it read and opens a playback or image screen
 * depending on its push type. The activity registers itself with C2DMReceiver in onCreate and
 * unregisters in onDestroy, so incoming pushes refresh the list while it is alive.
 */
package com.mm.android.direct.boshilite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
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

import com.mm.android.avnetsdk.param.AV_Time;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PushMessageActivity extends ListActivity implements C2DMReciveListenter{

	/**
	 * Created in InitUI; it stays null until then, which is why getRegisiterId checks it.
	 */
	private myAdapter mAdapter;
	/**
	 * Replaced by a new list on every InitData call; the adapter's getCount and getView read this
	 * field rather than the list passed to its constructor.
	 */
	private List<Map<String,String>> mDeviceList;
	private static final String PREFERENCE = "pushMessage";
	private ProgressDialog mProgressDialog;
	private Toast mToast;
	
	/**
	 * Reuses a single Toast, so a new message replaces the text of the previous one instead of
	 * queueing behind it; posting to the UI thread lets background callers use it.
	 */
	private void showToast(final int resId) {
		if (!this.isFinishing()) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (mToast == null) {
						mToast = Toast.makeText(PushMessageActivity.this, resId, Toast.LENGTH_LONG);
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
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_manager);
		// InitData must run before InitUI because the adapter is built from mDeviceList.
		InitData();
		InitUI();
		C2DMReceiver.setReciveListener(this);	
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Relies on the item layout being a RelativeLayout whose first child is the push_id
		// TextView, which getView fills with the full message as its hint and the push type as its
		// text.
		RelativeLayout listLayout = (RelativeLayout)v;
		TextView hide = (TextView)listLayout.getChildAt(0);
		String clickMsg = hide.getHint().toString();
		try {
			SharedPreferences settings = getSharedPreferences(PREFERENCE, 0);
			String[] msg = clickMsg.split("::");
			String strPushId = msg[7];
			// Drops the last field and appends "::1", so "Cam::a::0::T::t::p::1::42::0" becomes
			// "Cam::a::0::T::t::p::1::42::1", written under the key taken from field 7.
			String msgDate = clickMsg.substring(0, clickMsg.lastIndexOf("::"));
			// Mark the message as read
			String readMsg = msgDate + "::1";
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(strPushId, readMsg); 
			editor.commit();
			String alarmType = msg[3];
			// Storage alarms have nothing to open, so after being marked read the list is only
			// refreshed.
			if(alarmType.equals("StorageNotExist")||alarmType.equals("StorageLowSpace")||alarmType.equals("StorageFailure")){
				InitData();
				mAdapter.notifyDataSetChanged();
				return;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Falls back to 0 (playback) when the hidden text is not a number.
		int type = 0;
		try {
			String isPush = hide.getText().toString();
			type = Integer.parseInt(isPush);
		} catch (Exception e) {
			e.printStackTrace();
		}
		openPush(clickMsg, type);
	}
	@Override
	protected void onResume() {
		// Reloading here shows changes made while another screen was in front, such as read flags
		// or new messages.
		InitData();
		mAdapter.notifyDataSetChanged();
		super.onResume();
	}
	
	@Override
	protected void onDestroy(){
		// Clearing the listener stops receiver callbacks from reaching this destroyed activity.
		C2DMReceiver.setReciveListener(null);
		dismissDialog();
		super.onDestroy();
	}
	
	private void openPush(String pid, int type) {
		// Only 0 (playback) and 1 (image) open a screen; 2 to 4 and any other value do nothing.
		switch (type) {
		case 0:
			pushPlayBack(pid);
			break;
		case 1:
			pushImage(pid);
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		}
	}	
	
	private void pushPlayBack(String Msg) {		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			if (checkSDCard()) {
				// Reuses the intent that started this activity, so its existing extras travel
				// along with "msg".
				Intent intent = getIntent();
				intent.putExtra("msg", Msg);
				intent.setClass(PushMessageActivity.this, PushPlayBackActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			} else {
				showToast(R.string.playBack_sdcard_small);
			}
		} else {
			showToast(R.string.playBack_noSDCard);
		}
	}

	private void pushImage(String Msg) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = getIntent();
			intent.putExtra("msg", Msg);		
			intent.setClass(PushMessageActivity.this, PushImageActivity.class);
			startActivity(intent);	
			overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		}else {
			showToast(R.string.playBack_noSDCard);
		}
	}
	
	/**
	 * Compares free bytes, computed as block size times available blocks, against 30 MiB
	 * (31,457,280 bytes).
	 */
	private boolean checkSDCard() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlock = stat.getAvailableBlocks();
		// The comparison is strict: 7680 free blocks of 4096 bytes equal exactly 31,457,280 and
		// return false, while 7681 blocks return true.
		if (blockSize * totalBlock > 30 * 1024 * 1024) {
			return true;
		}
		return false;
	}
	private void InitUI(){
		Button back = (Button)findViewById(R.id.title_left);
		// The text buttons in the title bar are hidden, and their image counterparts carry the
		// click handlers.
		back.setVisibility(View.INVISIBLE);
		ImageView back_leftImage = (ImageView)findViewById(R.id.title_left_image);
		back_leftImage.setVisibility(View.VISIBLE);
		back_leftImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();	
			}			
		});
		
		TextView title = (TextView) findViewById(R.id.title_center);
		title.setText(R.string.event_list);
		Button clear = (Button) findViewById(R.id.title_right);
		clear.setVisibility(View.INVISIBLE);
		clear.setText(R.string.clear);
		
		ImageView clear_rightImage = (ImageView) findViewById(R.id.title_right_image);
		clear_rightImage.setVisibility(View.VISIBLE);
		clear_rightImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences(PREFERENCE, 0);
				Map<String, ?> map = settings.getAll(); 
				// The check looks at the raw preferences, so the "first" and "last" keys alone
				// make it non-empty even when the list shows no rows.
				if (map.isEmpty()) {
					showToast(R.string.no_data);
				}
				else{
					new AlertDialog.Builder(PushMessageActivity.this)
					.setTitle(R.string.dahua)
					.setMessage(R.string.clear_push)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mProgressDialog = ProgressDialog.show(PushMessageActivity.this, getString(R.string.wait), getString(R.string.wait));
							mProgressDialog.setCancelable(false);
							// Clearing preferences and deleting files run off the UI thread while
							// the non-cancelable progress dialog blocks input.
							Thread thread = new Thread() {						    
							    public void run() {
							    	SharedPreferences settings = getSharedPreferences(PREFERENCE, 0);
									SharedPreferences.Editor editor = settings.edit();
									editor.clear();
									editor.commit();
									String packageName = PushMessageActivity.this.getPackageName();
									// Keeps the last package segment including its dot, so
									// "com.mm.android.direct.boshilite" yields
									// "sdcard/.boshilite/pushImage/".
									packageName = packageName.substring(packageName.lastIndexOf("."));
									String strPath = "sdcard/" + packageName + "/pushImage/";
									UIUtility.DeleteFolder(strPath);
									dismissDialog();
									setResult(0,null);
									// The list reload and adapter notification are posted back to
									// the UI thread because views may only change there.
									runOnUiThread(new Runnable() {
										public void run() {
											InitData();
							        		mAdapter.notifyDataSetChanged();
										}
									});
							    }
							};
							thread.start();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();	
				}
				
			}
		});
		
		mAdapter = new myAdapter(this, R.layout.push_message_item,mDeviceList);
		setListAdapter(mAdapter);
	}
	
	/**
	 * Setting the field to null after dismissing lets a later clear create a fresh dialog.
	 */
	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	private void InitData(){
		mDeviceList = null;
		mDeviceList = new ArrayList<Map<String, String>>();
		SharedPreferences settings = getSharedPreferences(PREFERENCE, 0);
		Map<String, ?> map = settings.getAll(); 
		Iterator<?> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
			// "first" and "last" are bookkeeping keys in the same preferences, not messages, and
			// would not parse as a message or an integer key.
			if(entry.getKey().equals("first")||entry.getKey().equals("last")){
				continue;
			}
			String msg = entry.getValue();
			String[] msgs = msg.split("::");
			String strDevName = msgs[0];
			// The stored channel index is zero-based, so "2" is shown as channel 3; a non-numeric
			// value throws out of InitData.
			String strChnNum = String.valueOf(Integer.parseInt(msgs[2])+1);
			String strAlarmType = UIUtility.getAlarmStringByType(getApplicationContext(), msgs[3]);
			String strDateTime = msgs[4];
			String strPushType = "0";
			String strPushId = "0";
			String strPushRead = "0";
			// Fields 6 to 8 are filled in order until the array runs out, so a seven-field message
			// keeps its push type and gets "0" for id and read.
			try{
				strPushType = msgs[6];
				strPushId = msgs[7];
				strPushRead = msgs[8];
			}catch(Exception e){
				e.printStackTrace();
			}
				
			Map<String,String> map_show = new HashMap<String, String>();
			map_show.put("alarmKey", entry.getKey());
			map_show.put("alarmType", strAlarmType);
			// Storage alarms concern the whole device, so no channel suffix is added.
			if(msgs[3].equals("StorageNotExist")||msgs[3].equals("StorageLowSpace")||msgs[3].equals("StorageFailure")){
				map_show.put("alarmDevice", strDevName);
			}
			else{
				map_show.put("alarmDevice", strDevName+" - "+ getString(R.string.channel_id) + " " + strChnNum);
			}
			map_show.put("alarmTime", strDateTime);
			map_show.put("alarmMsg", msg);
			map_show.put("alarmPushType", strPushType);
			map_show.put("alarmId", strPushId);
			map_show.put("alarmRead", strPushRead);
			mDeviceList.add(map_show);
}
		// Sorting happens after all entries are added, because the preferences map gives no order.
		sort(mDeviceList);
	}
	
	/**
	 * Bubble sort in descending order of the integer key, so keys 3, 7, 5 end up as 7, 5, 3; each
	 * pass moves the smallest remaining key to the end.
	 */
	private void sort(List<Map<String,String>> list) {
		for (int i = 0; i < list.size(); i++) {
			for (int j = 0; j < list.size() - i - 1; j++) {
				// Every key must parse as an int; any other key throws NumberFormatException here.
				int left = Integer.parseInt(list.get(j).get("alarmKey"));
				int right = Integer.parseInt(list.get(j + 1).get("alarmKey"));
				if (left < right) {
					Map<String,String> temp = list.get(j);
					list.set(j, list.get(j + 1));
					list.set(j + 1, temp);
				}
			}
		}
	}
	
	private class myAdapter extends ArrayAdapter<Object> {
		private LayoutInflater mInflater;
        private int mResouce;
		class ViewHolder {
			TextView AlarmMsg;
			TextView AlarmName;
			TextView AlarmTime;
			ImageView AlarmImg;
			TextView AlarmType;
			ImageView AlarmIcon;
		}
		
		/**
		 * Overrides the count so the list size follows mDeviceList even after InitData replaces
		 * it.
		 */
		public int getCount() {
			return mDeviceList.size();
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final String key;
			String alarmName= mDeviceList.get(position).get("alarmDevice").toString();
            String alarmTime= mDeviceList.get(position).get("alarmTime").toString();
            String alarmType= mDeviceList.get(position).get("alarmType").toString();
            String read = mDeviceList.get(position).get("alarmRead").toString();
            String msg = mDeviceList.get(position).get("alarmMsg").toString();
            String pushType = mDeviceList.get(position).get("alarmPushType").toString();
            // Captured as final so the delete dialog removes the entry this row was bound to, even
            // if the view is later recycled.
            key = mDeviceList.get(position).get("alarmKey").toString();
            // Recycled views reuse their ViewHolder, which avoids repeated findViewById lookups.
            if (convertView==null) {
                holder= new ViewHolder();
                convertView= mInflater.inflate(mResouce, null);                
                holder.AlarmMsg = (TextView) convertView.findViewById(R.id.push_id);
                holder.AlarmName= (TextView) convertView.findViewById(R.id.push_device);
                holder.AlarmTime= (TextView) convertView.findViewById(R.id.push_time);
                holder.AlarmImg = (ImageView) convertView.findViewById(R.id.push_img);
                holder.AlarmType = (TextView) convertView.findViewById(R.id.push_type_name);
                holder.AlarmIcon = (ImageView) convertView.findViewById(R.id.push_type);
                convertView.setTag(holder);
            }else{
                holder= (ViewHolder)convertView.getTag();
            }
            // Clears any background left on a recycled view.
            convertView.setBackgroundResource(0);

            if (read.equals("1")) {
            	holder.AlarmIcon.setImageResource(R.drawable.event_read);
            } else {
            	holder.AlarmIcon.setImageResource(R.drawable.event_notread);
            }
            // The hint and text are invisible data that onListItemClick reads back to mark and
            // open the message.
            holder.AlarmMsg.setHint(msg);
            holder.AlarmMsg.setText(pushType);
            holder.AlarmName.setTextColor(Color.rgb(90, 90, 90));
            holder.AlarmTime.setTextColor(Color.rgb(90, 90, 90));
            holder.AlarmType.setTextColor(Color.rgb(90, 90, 90));
            holder.AlarmName.setText(alarmName);
            holder.AlarmTime.setText(alarmTime);
            holder.AlarmType.setText(alarmType);
            holder.AlarmImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(PushMessageActivity.this)
					.setTitle(R.string.dahua)
					.setMessage(R.string.clear_push_one)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							String deleteMsg = null;
							SharedPreferences settings = getSharedPreferences(PREFERENCE, 0);							
							// A value that is already gone skips the file deletion, but the key is
							// still removed below.
							deleteMsg = settings.getString(key,null);
							if(deleteMsg != null){								
								String[] pushMsgs = deleteMsg.split("::");
								String deleteDateTime = pushMsgs[4];
								// Field 5, the stored "pushId" of the "demoDevice" preferences,
								// and the alarm time formatted by AV_Time form the image folder
								// path.
								String pushId = pushMsgs[5];
								String packageName = PushMessageActivity.this.getPackageName();
								packageName = packageName.substring(packageName.lastIndexOf("."));
								SharedPreferences demoDevice = getSharedPreferences("demoDevice", 0);
								String isInit = demoDevice.getString("pushId", null);
								AV_Time tTime = UIUtility.getTimeByString(deleteDateTime, "yyyy-MM-dd HH:mm:ss");
								
								String strPath = "sdcard/" + packageName + "/pushImage/" + isInit + "/" +pushId
										+ "/" + tTime.toString() + "/";	
								UIUtility.DeleteFolder(strPath);			
							}
							// The key is removed whether or not the files were found, then the
							// list is rebuilt.
							SharedPreferences.Editor editor = settings.edit();
							editor.remove(key);							
							editor.commit();
							
							InitData();
			        		mAdapter.notifyDataSetChanged();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();
				}
			});
			return convertView;
		}

		public myAdapter(Context context, int textViewResourceId,
				List objects) {
			// mResouce keeps the item layout for getView, which inflates rows itself instead of
			// using ArrayAdapter's default view.
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
            mResouce= textViewResourceId;
		}
	}

	@Override
	public void getRegisiterId(String str) {
		if (!this.isFinishing() && mAdapter != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						InitData();
						mAdapter.notifyDataSetChanged();
					} catch (Exception e) {
					}
				}
			});
		}
	}

}
