/*
 * Handles push messages by matching them to stored subscriptions, saving each match to a capped
 * history in shared preferences and posting a notification. onMessage splits the "msg" extra on
 * "::" into device name, device uid, channel number, alarm type and time, then looks up the
 * channel row and device name in the local database. It then loops over matching rows of the pushs
 * table. For each match it prunes the oldest stored message once the history is full, stores the
 * new one under the next sequence number, notifies, and calls the static listener with an empty
 * string.
 */
package com.mm.android.direct.boshilite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.direct.c2dm.C2DMBaseReceiver;

import java.io.IOException;
import java.util.Map;

public class C2DMReceiver extends C2DMBaseReceiver {
	/**
	 * Read once when the class loads; the no-argument constructor registers with this sender id.
	 */
	private static final String SENDER_ID = OEMConfig
			.instance().getSender_ID();
	private static final String TAG = "C2DM";
	private static final String MESSAGE_KEY_ONE = "msg";
	private static final String PREFERENCE = "pushMessage";
	private static final String DATABASENAME = "devicechannel.db";
	/**
	 * Cap on entries in the "pushMessage" preferences; the "first" and "last" counters are stored
	 * there too and count toward it.
	 */
	private static final int MESSAGECOUNT = 50;
    private SQLiteDatabase mDataBase;
    /**
     * Static, so one listener serves every receiver instance; it gets the id on registration and
     * an empty string after each notification.
     */
    private static C2DMReciveListenter mListener = null;
    public static void setReciveListener( C2DMReciveListenter listener){
    	mListener = listener;
    }
	public C2DMReceiver() {
		super(SENDER_ID);
	}

	public C2DMReceiver(String senderId) {
		super(senderId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String msg;
		if (extras != null) {
			try {
				msg = (String) extras.get(MESSAGE_KEY_ONE);
				Log.v(TAG, "C2DMReceiver message : " + msg);
				// Fewer than five fields, or a missing extra, throws here, and the catch below
				// only logs it.
				String[] pushMsg = msg.split("::");
				String strDevName, strDevID, strChnNum, strAlarmType, strDateTime;
				strDevName = pushMsg[0];
				strDevID = pushMsg[1];
				strChnNum = pushMsg[2];
				strAlarmType = pushMsg[3];
				strDateTime = pushMsg[4];

				if (mDataBase == null) {
					mDataBase = openOrCreateDatabase(DATABASENAME,
							Context.MODE_PRIVATE, null);
				}
				
				String channelSql = "select id from channels where did = (select id from devices where uid = ?) and num = ?";
				Cursor c = mDataBase.rawQuery(channelSql, new String[]{strDevID, strChnNum});
				// Stays 0 when no channel matches; if several match, the last one read wins.
				int channelId = 0;
				while(c.moveToNext()){
					channelId = c.getInt(0);
					Log.v(TAG, "channelId : "+channelId);
				}
				c.close();
				
				String deviceSql = "select devicename from devices where uid = ?";
				Cursor dCursor = mDataBase.rawQuery(deviceSql, new String[]{strDevID});
				// When the uid is known, the name stored for the device replaces the one carried
				// in the push.
				while(dCursor.moveToNext()){
					strDevName = dCursor.getString(0);
				}
				dCursor.close();
				
				String sql = "select id ,deviceId,pushtype from pushs where uid = ? and type = ? and channelId = ?";
				Cursor cursor = mDataBase.rawQuery(sql, new String[] {strDevID, strAlarmType, String.valueOf(channelId)});
				while(cursor.moveToNext()){
					
					int pushType = cursor.getInt(2);

					SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
					// "first" is the oldest stored sequence number and "last" the next free one;
					// both are reread on each pass because the previous pass committed them.
					int first = prefs.getInt("first", 0);
					int last = prefs.getInt("last", 0);
					SharedPreferences.Editor editor = prefs.edit();
					Map<String, ?> pushMap = prefs.getAll();
					if(pushMap.size() >= MESSAGECOUNT){
						Log.d(TAG, "over count");
						// Skips gaps left by earlier removals until a stored message is found or
						// first passes last.
						while(pushMap.containsKey(String.valueOf(first))==false){
							first += 1;
							if(first > last){
								break;
							}
						}
						String deleteMsg = (String)pushMap.get(String.valueOf(first));
						if(deleteMsg!=null){
							String deleteDateTime;
							String[] delelePushMsg = deleteMsg.split("::");
							deleteDateTime = delelePushMsg[4];
							String pushId = delelePushMsg[5];
							String path = context.getPackageName();
				            // Keeps the last package segment with its dot, so "a.b.c" gives ".c"
				            // and the folder becomes "sdcard/.c/pushImage/...".
				            path = path.substring(path.lastIndexOf("."));
				            SharedPreferences Init = context.getSharedPreferences("demoDevice", Context.MODE_PRIVATE);
				            String isInit = Init.getString("pushId", null);
				            AV_Time	alarmTime = UIUtility.getTimeByString(deleteDateTime, "yyyy-MM-dd HH:mm:ss");
							// The folder uses the stored push id, the message's push row id (field
							// 5) and its alarm time (field 4), the layout written in msg1 below.
							String filePath = "sdcard/" +path+ "/" + "pushImage/" + isInit + "/" + pushId + "/" + alarmTime.toString() + "/";
							UIUtility.DeleteFolder(filePath);
							editor.remove(String.valueOf(first));
							first += 1;
							editor.putInt("first", first);
						}else{
							Log.d(TAG, "delete push msg error");
						}
					}
	
					// This field order is what the pruning code reads back: index 4 is the time,
					// index 5 the push row id and index 7 this entry's sequence number.
					String msg1 = strDevName + "::" + cursor.getInt(1) + "::" + strChnNum
							+ "::" + strAlarmType + "::" + strDateTime + "::"
								+ cursor.getInt(0) + "::" + pushType + "::" + last + "::" + 0;

	
					Log.v(TAG, "deal message : " + msg1);
					editor.putString(String.valueOf(last), msg1);
					last += 1;
					editor.putInt("last", last);
					editor.commit();
					
					String strTitle = UIUtility.getAlarmStringByType(this, strAlarmType) + "    " + strDevName;
		
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = new Notification(
							R.drawable.icon, strTitle,
						    System.currentTimeMillis());
					notification.vibrate = new long[] { 100, 250, 100, 500 };
					notification.defaults = Notification.DEFAULT_SOUND;
		
					Intent i = new Intent();
					i.putExtra("type", true);//push
					i.putExtra(MESSAGE_KEY_ONE, msg1);
					i.putExtra("pushType", pushType);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);		
					i.setClass(this, FunctionGridActivity.class);
					PendingIntent contentIntent = PendingIntent.getActivity(this,
							0, i, PendingIntent.FLAG_UPDATE_CURRENT);

					// Also handed over through a static field, with the push type appended after
					// ">".
					FunctionGridActivity.mMsg = msg1 + ">" + pushType;
					notification.setLatestEventInfo(this, strDateTime, strTitle,
							contentIntent);
					// Every notification uses the same id, so a new alarm replaces the previous
					// one in the status bar.
					notificationManager.notify(R.string.app_name, notification);
					if(mListener != null){
						mListener.getRegisiterId("");
					}
				}
				cursor.close();
				
			} catch (Exception e) {
				Log.d(TAG, "deal push message error");
				e.printStackTrace();
			}finally{

				// Closed and nulled after each message, so the next message reopens the database.
				if(mDataBase != null
						&& mDataBase.isOpen()){
					mDataBase.close();
					mDataBase = null;
				}
			}
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.v(TAG, "C2DMReceiver error");
	}

	@Override
	public void onRegistered(Context context, String registrationId)
			throws IOException {
		super.onRegistered(context, registrationId);
		Log.v(TAG, "C2DMReceiver Register");
		if (mListener != null) {
			mListener.getRegisiterId(registrationId);
		}
	}

	@Override
	public void onUnregistered(Context context) {
		super.onUnregistered(context);
		Log.v(TAG, "C2DMReceiver UnRegister");
	}

	@Override
	public void onDestroy() {
		if(mDataBase != null
				&& mDataBase.isOpen()){
			mDataBase.close();
			mDataBase = null;
		}

		super.onDestroy();
	}

}
