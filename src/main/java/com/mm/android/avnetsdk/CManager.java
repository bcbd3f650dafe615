/*
 * Holds the SDK's process-wide state in one lazily created instance: the last error code,
 * connection timing defaults, a LogicControler holding oemString, and one object per function
 * module. All modules except the device module are created with the instance; the device module
 * and a daemon heartbeat timer are created together on the first getDeviceMdl call, and the timer
 * then calls allHeartBeat every 10 seconds. cleanup cancels that timer and forgets the instance,
 * so the following instance() call starts over with fresh modules and default parameters.
 */
package com.mm.android.avnetsdk;

import com.mm.android.avnetsdk.module.alarmSubscibe.CAlarmSubscibeFuncMdl;
import com.mm.android.avnetsdk.module.capturePicture.CCaptureFuncMdl;
import com.mm.android.avnetsdk.module.config.CConfigFuncMdl;
import com.mm.android.avnetsdk.module.device.CDeviceFuncMdl;
import com.mm.android.avnetsdk.module.extConfig.CExtConfigFunMdl;
import com.mm.android.avnetsdk.module.iocontrol.CIOControlFuncMdl;
import com.mm.android.avnetsdk.module.playback.CPlayBackFuncMdl;
import com.mm.android.avnetsdk.module.ptz.CPTZFuncMdl;
import com.mm.android.avnetsdk.module.push.CPushFuncMdl;
import com.mm.android.avnetsdk.module.realplay.CRealPlayFuncMdl;
import com.mm.android.avnetsdk.module.sysinfo.CSysInfoMdl;
import com.mm.android.avnetsdk.module.talk.CTalkFuncMdl;
import com.mm.android.avnetsdk.module.userinfo.CUserInfoFuncMdl;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The SDK's singleton: last error, network parameters, the module instances and the heartbeat
 * timer that keeps every logged-in device alive.
 */
public class CManager {
	/**
	 * Both the first delay and the period of the heartbeat, in milliseconds: the first run comes
	 * 10000 ms after the device module is created, then one every 10000 ms.
	 */
	private static final int HEARTBEAT_PERIOD = 10000;
	private static CManager s_instance = null;

	/** Network parameters, all in milliseconds except the try count. */
	public static class NetWorkParam {
		/**
		 * CDevice adds 1000 ms to this to expire pending requests, 6000 ms with the default.
		 */
		public int nWaitTime = 5000;
		public int nConntryNum = 3;
		/**
		 * Timeout of each single connect attempt in CTcpSocket.connectWithRetry.
		 */
		public int nConnTime = 3000;
		public int nConnSpanTime = 500;
	}

	public static class LogicControler {
		public String oemString = "";
	}

	/**
	 * volatile so that an error set on a reader or timer thread is visible to the caller's thread
	 * without locking.
	 */
	private volatile int m_nLastError = 0;
	private NetWorkParam m_netWorkParam = new NetWorkParam();
	private LogicControler m_logicControler = new LogicControler();
	private Timer m_heartbeatTimer = null;

	private CDeviceFuncMdl m_deviceMdl = null;
	private CConfigFuncMdl m_configMdl = new CConfigFuncMdl();
	private CSysInfoMdl m_sysInfoMdl = new CSysInfoMdl();
	private CTalkFuncMdl m_talkMdl = new CTalkFuncMdl();
	private CPlayBackFuncMdl m_playBackMdl = new CPlayBackFuncMdl();
	private CRealPlayFuncMdl m_realPlayMdl = new CRealPlayFuncMdl();
	private CPTZFuncMdl m_ptzMdl = new CPTZFuncMdl();
	private CUserInfoFuncMdl m_userInfoMdl = new CUserInfoFuncMdl();
	private CIOControlFuncMdl m_ioControlMdl = new CIOControlFuncMdl();
	private CPushFuncMdl m_pushMdl = new CPushFuncMdl();
	private CCaptureFuncMdl m_captureMdl = new CCaptureFuncMdl();
	private CAlarmSubscibeFuncMdl m_alarmSubscibeMdl = new CAlarmSubscibeFuncMdl();
	private CExtConfigFunMdl m_extConfigMdl = new CExtConfigFunMdl();

	/**
	 * synchronized so two threads calling at once cannot each build a CManager.
	 */
	public static synchronized CManager instance() {
		if (null == s_instance) {
			s_instance = new CManager();
		}
		return s_instance;
	}

	public void setLastError(int nError) {
		m_nLastError = nError;
	}

	public int getLastError() {
		return m_nLastError;
	}

	public NetWorkParam getNetWorkParam() {
		return m_netWorkParam;
	}

	public LogicControler getLogicControler() {
		return m_logicControler;
	}

	/**
	 * synchronized so the device module and its timer are created once per instance; the timer
	 * thread is a daemon and does not keep the process alive.
	 */
	public synchronized CDeviceFuncMdl getDeviceMdl() {
		if (null == m_deviceMdl) {
			m_deviceMdl = new CDeviceFuncMdl();
			m_heartbeatTimer = new Timer("HeartBeat", true);
			m_heartbeatTimer.schedule(new TimerTask() {
				public void run() {
					m_deviceMdl.allHeartBeat();
				}
			}, HEARTBEAT_PERIOD, HEARTBEAT_PERIOD);
		}
		return m_deviceMdl;
	}

	public CConfigFuncMdl getConfigMdl() {
		return m_configMdl;
	}

	public CSysInfoMdl getSysInfoMdl() {
		return m_sysInfoMdl;
	}

	public CTalkFuncMdl getTalkMdl() {
		return m_talkMdl;
	}

	public CPlayBackFuncMdl getPlayBackMdl() {
		return m_playBackMdl;
	}

	public CRealPlayFuncMdl getRealPlayMdl() {
		return m_realPlayMdl;
	}

	public CPTZFuncMdl getPTZMdl() {
		return m_ptzMdl;
	}

	public CUserInfoFuncMdl getUserInfoMdl() {
		return m_userInfoMdl;
	}

	public CIOControlFuncMdl getIOControlMdl() {
		return m_ioControlMdl;
	}

	public CPushFuncMdl getPushMdl() {
		return m_pushMdl;
	}

	public CCaptureFuncMdl getCaptureMdl() {
		return m_captureMdl;
	}

	public CAlarmSubscibeFuncMdl getAlarmSubscibeMdl() {
		return m_alarmSubscibeMdl;
	}

	public CExtConfigFunMdl getExtConfigMdl() {
		return m_extConfigMdl;
	}

	/** Stops the heartbeat and drops the instance; the next call starts a fresh SDK. */
	public static synchronized void cleanup() {
		if (s_instance != null && s_instance.m_heartbeatTimer != null) {
			s_instance.m_heartbeatTimer.cancel();
		}
		s_instance = null;
	}
}
