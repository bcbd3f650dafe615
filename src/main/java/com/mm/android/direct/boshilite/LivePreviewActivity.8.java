package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.IViewListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class LivePreviewActivity extends Activity implements IViewListener , IAV_NetWorkListener, IAV_PlayerEventListener, ConnectStatusListener {

	class Channel {
		private int channelNum;
		private int playNum;
		private int localChannelId;
		private String channelShowName;
		private int isPTZ;

		public int getChannelNum() {
			return channelNum;
		}

		public int getPlayNum() {
			return playNum;
		}

		public int getLocalChannelId() {
			return localChannelId;
		}

		public String getChannelShowName() {
			return channelShowName;
		}

		public int getChannelType() {
			return isPTZ;
		}

		public Channel(int nChannelNum, int nPlayNum, int nLocalChannelId,
				String nChannelShowName, int isPTZ) {
			channelNum = nChannelNum;
			playNum = nPlayNum;
			localChannelId = nLocalChannelId;
			channelShowName = nChannelShowName;
			this.isPTZ = isPTZ;
		}
	}

	class Device {
		private String ip;
		private int port;
		private int httpPort;
		private String userName;
		private String passWord;
		private int id;
		private ArrayList<Channel> channelList;

		public String getIp() {
			return ip;
		}

		public int getPort() {
			return port;
		}
		
		public int getHTTPPort(){
			return httpPort;
		}

		public String getUserName() {
			return userName;
		}

		public String getPassWord() {
			return passWord;
		}

		public int getId() {
			return id;
		}

		public ArrayList<Channel> getChannelList() {
			return channelList;
		}

		public Device(String nIp, int nPort,int nHTTPPort, String nUserName, String nPassWord,
				int nId) {
			ip = nIp;
			port = nPort;
			httpPort = nHTTPPort;
			userName = nUserName;
			passWord = nPassWord;
			id = nId;
			channelList = new ArrayList<Channel>();
		}

	}

	private Activity mActivity;
	private Window_module[] mWindows = new Window_module[4];
	
	private ArrayList<CDevice> mDeviceList = new ArrayList<CDevice>();
	
	private ArrayList<HashMap<Integer[], String[]>> mGroupList = new ArrayList<HashMap<Integer[], String[]>>();
	private ArrayList<String> mGroupNames = new ArrayList<String>();

	private SQLiteDatabase mDataBase;

	private boolean mIsFullScreen = false;
	private boolean mIsOpenDialog = false;
	private boolean mIsTalking = false;
	private boolean mSoundOn = false;
	private int mCurrentChooseId = 0;
	private int[] nowIds = new int[4];
	private String[] nowNames = new String[4];

	private AV_HANDLE mTalkDevice;
	private Timer mTalkTimer;
	private TimerTask mTalkTimerTask;

	private void showMyDialog(final int resId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The window is switched back to its background before the dialog, and the dialog
				// cannot be cancelled, so it only goes away through the confirm button, which
				// calls dismissDialog().
				mWindows[mCurrentChooseId].showSurfaceBack();
				new AlertDialog.Builder(LivePreviewActivity.this)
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
		});

	}

	private Device getDeviceByLocalId(int localId) {
		Device device = null;
		String getDeviceSQL = "SELECT ip,port,httpport,username,password,id FROM devices WHERE id = ?";
		Cursor cursor = mDataBase.rawQuery(getDeviceSQL,
				new String[] { String.valueOf(localId) });
		// Returns null when no row matches; loginDevice treats a null device as a failed login.
		if (cursor.moveToNext()) {
			device = new Device(cursor.getString(0), cursor.getInt(1), cursor.getInt(2),
					cursor.getString(3), cursor.getString(4), cursor.getInt(5));
		}
		cursor.close();
		return device;
	}

	private Device getDeviceByLocalChannel(int localChannelId) {
		Device device = null;
		// Finds the device that owns a local channel through channels.did; returns null when the
		// channel or its device row is missing.
		String getDeviceSQL = "SELECT ip,port,httpport,username,password,id FROM devices WHERE id = (SELECT did FROM channels WHERE id = ?)";
		Cursor cursor = mDataBase.rawQuery(getDeviceSQL,
				new String[] { String.valueOf(localChannelId) });
		if (cursor.moveToNext()) {
			device = new Device(cursor.getString(0), cursor.getInt(1), cursor.getInt(2),
					cursor.getString(3), cursor.getString(4), cursor.getInt(5));
		}
		cursor.close();
		return device;
	}

	private AV_HANDLE loginDevice(Device localDevice, AV_OUT_Login outLoginParam) {
		if (null == localDevice){
			return null;
		}
		//登录请求参数
		AV_IN_Login inLoginParm = new AV_IN_Login();		
		inLoginParm.strDevIP = localDevice.getIp();
		inLoginParm.nDevPort = localDevice.getPort();
		inLoginParm.nHTTPPort = localDevice.getHTTPPort();
		inLoginParm.strUsername = localDevice.getUserName();
		inLoginParm.strPassword = localDevice.getPassWord();
		inLoginParm.nSpecCap = 0;
		// 设置设备状态监听
		inLoginParm.connStatusListener = this;

		String ip = inLoginParm.strDevIP;
		int port = inLoginParm.nDevPort;
		AV_HANDLE device = null;
		// Reuses an existing login matched by ip and port only, so two stored devices with the
		// same address but different accounts share the first session and its credentials.
		synchronized (mDeviceList) {
			for (CDevice nDevice : mDeviceList) {
				if (ip.equals(nDevice.getDevIp())
						&& port == nDevice.getDevPort()) {
					return nDevice;// 设备列表存在相同设置信息的设备，返回
				}
			}
		}
		//设备登录
		device = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
		if (null != device) {
			synchronized (mDeviceList) {
				mDeviceList.add((CDevice) device);
			}
			AV_HANDLE nDevice = device;
			int deviceId = localDevice.getId();

			// 获取设备通道名称
			AV_IN_Config inParam = new AV_IN_Config();
			AV_OUT_Config outParam = new AV_OUT_Config();
			inParam.type = E_ConfigType.CHANNEL_NAME;
			boolean bGet = AVNetSDK.AV_GetDeviceConfig(nDevice, inParam, outParam);
			// Channel names are only refreshed on a fresh login; a reused handle returns early
			// above and leaves the channels table untouched.
			if (bGet) {
				updateLocalName((String[])outParam.value, deviceId, outLoginParam.channelType,
						localDevice.getChannelList());
			}
		}
		return device;
	}

	private void openChannel(final int localChannelId, final int channelNum,
			final String textName, final int index, final int isPTZ, final AV_HANDLE device) {
		final AV_IN_RealPlay refInParam = new AV_IN_RealPlay();
		refInParam.nChannelID = channelNum;
		// Asks for stream subtype 1 rather than 0.
		refInParam.nSubType = 1;
		refInParam.playerEventListener = this;
		refInParam.netWorkListener = this;
		refInParam.playView = mWindows[index].surfaceView;
		// show analysing state in the window
		Message startMsg = mHandler.obtainMessage();
		// Sets the window to its connecting state before the blocking connect below.
		startMsg.what = 117;
		startMsg.arg1 = index;
		mHandler.sendMessage(startMsg);
		// 连接服务器逻辑处理,若当前的窗口已有连接通道,关闭,再重连
		if (mWindows[index].player != null) {
			AVNetSDK.AV_CloseAudio(mWindows[index].player);
			AVNetSDK.AV_StopRealPlay(mWindows[index].player);
			// 当重复连接一个设备时，不退出此设备
			checkForHasChannel(index, device);
			mWindows[index].player = null;
		}
		// 开启视频播放连接
		//参数：设备句柄、通道预览相关参数、扩展参数
		AV_HANDLE player = AVNetSDK.AV_RealPlay(device, refInParam, null);
		if (player == null) {
			// 连接失败
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			msg.what = 106;
			b.putInt("num", index);
			int nMsgID = MsgHelper.instance().getMsg(
					AVNetSDK.AV_GetLastError());
			String error = mActivity.getString(nMsgID);
			b.putString("textName",
					error + " - " + textName);
			msg.setData(b);
			mHandler.sendMessage(msg);
			// 当设备没有通道连接成功，删除此设备
			checkForHasChannel(device);
		} else {
			mWindows[index].open(localChannelId, channelNum, player, device);
			// 切换全屏保证视频显示，根据当前是否是全屏显示设置当前的状态
			if (mIsFullScreen) {
				if (index == mCurrentChooseId) {
					mWindows[index].surfaceView.enableRender(true);
				} else {
					mWindows[index].surfaceView.enableRender(false);
				}
			} else {
				mWindows[index].surfaceView.enableRender(true);
			}

			// draw open success
			Message m = mHandler.obtainMessage();
			Bundle b = new Bundle();
			m.what = 107;
			b.putInt("num", index);
			b.putInt("localChannelId", localChannelId);
			b.putString("textName", textName);
			b.putInt("isPTZ", isPTZ);
			m.setData(b);
			mHandler.sendMessage(m);
			// audio state
			if (mSoundOn) {
				// With sound on, audio follows only the chosen window: every other player is muted
				// first so at most one stream plays sound.
				if (index == mCurrentChooseId) {
					// 关闭之前的全部声音，打开当前的声音
					for (int i = 0; i < 4; i++) {
						if (mWindows[i].player != null) {
							AVNetSDK.AV_CloseAudio(mWindows[i].player);
						}
					}
					if (mWindows[index].player != null) {
						AVNetSDK.AV_OpenAudio(mWindows[index].player);
					}
				}
			}
		}
	}

	private void close(final int index, int type) {
		try {
			if (mWindows[index].player != null) {

				saveOnePlayer(index);
				stopRecord(index);

				// The talk timer is stopped only when the chosen window is closed while talk is
				// active and its talk control is shown.
				if (index == mCurrentChooseId && mIsTalking
						&& mWindows[index].surfaceTalk.getVisibility() == View.VISIBLE) {
					if (mTalkTimerTask != null) {
						mTalkTimerTask.cancel();
						mTalkTimerTask = null;
					}
					if (mTalkTimer != null) {
						mTalkTimer.cancel();
						mTalkTimer = null;
					}
				}
				
				mWindows[index].surfaceTalk.setImageResource(R.drawable.calling1);
				mWindows[index].surfacePTZ.setVisibility(View.GONE);
				String text;

				switch (type) {
				case 111:
					text = getString(R.string.close) + " - "
							+ mWindows[index].surfaceText.getText().toString();
					mWindows[index].surfaceText.setText("");
					break;
				case 112:
					text = getString(R.string.disconnect)
							+ " - "
							+ mWindows[index].surfaceText.getText().toString();
					mWindows[index].surfaceText.setText(text);
					break;
				case 113:
					text = getString(R.string.streamNotSupport)
							+ " - "
							+ mWindows[index].surfaceText.getText().toString();
					mWindows[index].surfaceText.setText(text);
					break;
				case 114:
					text = getString(R.string.outofmemory)
							+ " - "
							+ mWindows[index].surfaceText.getText().toString();
					mWindows[index].surfaceText.setText(text);
					break;
				case 116:
					text = getString(R.string.resolutionNotSupport)
							+ " - "
							+ mWindows[index].surfaceText.getText().toString();
					mWindows[index].surfaceText.setText(text);
					break;

				default:
					break;
				}
				// Error closes keep the reason on screen, and it is cleared after 5 seconds only
				// if the window was not reopened in the meantime. A user close (111) clears the
				// text at once.
				if (type != 111) {
					// clear the status text after a while
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (mWindows[index].player == null) {
								if (mWindows[index] != null
										&& mWindows[index].surfaceText != null) {
									mWindows[index].surfaceText.setText("");
								}
							}
						}
					}, 5 * 1000);
				}
				// 关闭声音
				AVNetSDK.AV_CloseAudio(mWindows[index].player);

				// 关闭视频
				AVNetSDK.AV_StopRealPlay(mWindows[index].player);

				// 关闭设备与帐号的连接
				checkForHasChannel(index, null);
				mWindows[index].close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Logs out a device only when no window has a live player on it and it is not the talk device;
	 * used after a failed AV_RealPlay so a login made just for that attempt is not left open.
	 */
	private void checkForHasChannel(AV_HANDLE device) {
		boolean hasChannel = false;
		for (int i = 0; i < 4; i++) {
			if (mWindows[i].player != null && mWindows[i].device == device) {
				hasChannel = true;
				break;
			}
		}
		// 正在对讲的的设备返回TRUE
		if (mTalkDevice == device) {
			hasChannel = true;
		}
		if (!hasChannel) {
			AVNetSDK.AV_Logout(device);
			synchronized (mDeviceList) {
				mDeviceList.remove(device);
			}
		}
	}

	/**
	 * Releases the device bound to window index when no other window plays from it, the talk
	 * session is not using it, and it is not the device about to be reopened there. Passing the
	 * same device as the window already holds keeps the login alive, so reconnecting a channel on
	 * the same device skips a logout and fresh login.
	 */
	private void checkForHasChannel(int index, AV_HANDLE device) {
		AV_HANDLE nDevice = mWindows[index].device;

		boolean hasChannel = false;
		for (int i = 0; i < 4; i++) {
			if (mWindows[i].player != null && i != index
					&& mWindows[i].device == nDevice) {
				hasChannel = true;
				break;
			} else if (i == index && nDevice == device) {
				hasChannel = true;
				break;

			}
		}
		// 正在对讲的的设备返回TRUE
		if (mTalkDevice == nDevice) {
			hasChannel = true;
		}
		if (!hasChannel) {
			AVNetSDK.AV_Logout(nDevice);
			mWindows[index].device = null;
			synchronized (mDeviceList) {
				mDeviceList.remove(nDevice);
			}
		}
	}

	private void closeAll() {
		for (int i = 0; i < 4; i++) {
			close(i, 111);
		}
	}
	
	private void openGroup() {
		boolean bOpen = false;
		for (int i = 0; i < 4; i++) {
			if(mWindows[i].player != null){
				bOpen = true;
				break;
			}
		}
		if(!bOpen){
			showToast(R.string.no_channel);
		}else{
			// mIsOpenDialog keeps a second dialog from stacking while one is open.
			if (!mIsOpenDialog) {
				Intent i = new Intent();
				i.putExtra("type", 0);
				i.setClass(getApplicationContext(), DialogActivity.class);
				startActivityForResult(i,
						108);
				mIsOpenDialog = true;
			}
		}

	}
	//打开预置点对话框
	private void openPoint() {
		// The preset dialog opens only when the chosen window is playing.
		if (mWindows[mCurrentChooseId] != null
				&& mWindows[mCurrentChooseId].player != null) {
			if (!mIsOpenDialog) {
				Intent i = new Intent();
				i.putExtra("type", 4);
				i.setClass(getApplicationContext(), DialogActivity.class);
				startActivityForResult(i,
						119);
				mIsOpenDialog = true;
			}
		}

	}

	private void saveAllPlayer() {
		for (int i = 0; i < 4; i++) {
			saveOnePlayer(i);
		}
	}

	/**
	 * Clears the row recorded earlier for this window, then records the current channel as playing
	 * at playNum index. Any other window slot recorded with the same channel id is set to -1, so
	 * one channel is never marked as playing in two slots.
	 */
	private void saveOnePlayer(int index) {
		if (mWindows[index].player != null) {

			String deleteSql = "UPDATE channels SET isplay = 0,playNum = 0 WHERE id = "
					+ nowIds[index];
			mDataBase.execSQL(deleteSql);

			nowIds[index] = mWindows[index].localId;
			nowNames[index] = mWindows[index].surfaceText.getText().toString();
			for (int i = 0; i < 4; i++) {
				if (index != i) {
					if (nowIds[i] == nowIds[index]) {
						nowIds[i] = -1;
					}
				}
			}
			// A window that has a player but whose localId is -1 writes no row.
			if (nowIds[index] != -1) {

				String updateSql = "UPDATE channels SET isplay = 1,playNum = ? WHERE id = ?";
				mDataBase.execSQL(updateSql, new Object[] { index,
						nowIds[index] });
			}
		}
	}

	private void saveGroup(String name) {
		String groupSQL = "INSERT INTO groups(name,channelMap) VALUES(?,?)";

		Integer[] channelIds = new Integer[4];
		String[] names = new String[4];
		Arrays.fill(channelIds, -1);
		StringBuffer groupStr = new StringBuffer();
		for (int i = 0; i < 4; i++) {
			if (mWindows[i].player != null) {
				channelIds[i] = mWindows[i].localId;
				String s = mWindows[i].surfaceText.getText().toString();
				names[i] = s;

				String group;
				// channelMap is stored as "localId&slot" pairs joined by commas, with slots
				// counted from 1, e.g. channels 12 and 15 in windows 0 and 2 give "12&1,15&3".
				// Empty windows are skipped in the string but kept as -1 in channelIds.
				if (groupStr.length() <= 0) {
					group = mWindows[i].localId + "&" + (i + 1);
				} else {
					group = "," + mWindows[i].localId + "&" + (i + 1);
				}
				groupStr.append(group);
			}
		}

		HashMap<Integer[], String[]> group = new HashMap<Integer[], String[]>();
		group.put(channelIds, names);
		mGroupList.add(group);
		mGroupNames.add(name);

		mDataBase.execSQL(groupSQL, new Object[] { name, groupStr.toString() });

	}



	private void updateLocalName(String[] channelNames, int deviceId,HashMap<Integer,String> channelsType, ArrayList<Channel> channels) {
		if (channelNames != null) {
			int len = channelNames.length;

			// Rows whose num is at or past the new channel count are dropped first, so after this
			// the stored count never exceeds len and nums below preCount can be updated in place.
			// Example: 8 stored, device now reports 4 → nums 4..7 are deleted, preCount becomes 4,
			// and nums 0..3 are updated.
			mDataBase.delete("channels", "did=? and num >=?",
					new String[] { String.valueOf(deviceId),
							String.valueOf(len) });

			String insertChannelSql = "INSERT INTO channels(did,num,name,isPTZ) VALUES(?,?,?,?)";
			String sql = "UPDATE channels SET name =?,isPTZ = ?  WHERE did = ? and num = ?";
			String maxSql = "SELECT count(*) FROM channels WHERE did = "
					+ deviceId;
			Cursor c = mDataBase.rawQuery(maxSql, null);

			int preCount = 0;
			while (c.moveToNext()) {
				preCount = c.getInt(0);
			}
			c.close();
			if(channelsType == null){
				channelsType = new HashMap<Integer, String>();
			}
			
			for (int i = 0; i < len; i++) {
				int isPTZ = 0;
				// A channel counts as PTZ when the login result gives it any type other than
				// "NONE"; a missing entry or a null map means not PTZ.
				String strType = channelsType.get(i);
				if(strType != null && !strType.equals("NONE")){
					isPTZ = 1;
				}
				
				// This assumes the remaining rows hold nums 0..preCount-1 with no gaps; i at or
				// past preCount is inserted as a new row.
				if (i < preCount) {
					mDataBase.execSQL(sql, new Object[] { channelNames[i],isPTZ,
							deviceId, i });
				} else {
					mDataBase.execSQL(insertChannelSql, new Object[] { deviceId, i,
							channelNames[i],isPTZ });
				}
			}
			String sqlUpdate = "UPDATE devices SET channelcount = " + len
					+ " WHERE id= " + deviceId;
			mDataBase.execSQL(sqlUpdate);
		}
	}

}
