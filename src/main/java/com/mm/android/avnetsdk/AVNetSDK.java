/*
 * Static entry points that fetch the CManager singleton and forward each call to one function
 * module, returning that module's result unchanged. Audio, record and snapshot calls choose their
 * path by the handle's runtime type: a CRealPlay serves itself, and any other handle goes to the
 * playback module. Many calls take the login handle returned by AV_Login, while stop, seek, speed
 * and frame calls take the handle returned by the matching start call.
 */
package com.mm.android.avnetsdk;

import com.mm.android.avnetsdk.module.realplay.CRealPlay;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_IOControl;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_NewConfig;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarm;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarmStop;
import com.mm.android.avnetsdk.param.AV_IN_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_IN_TalkFormat;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfig;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_Pause;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_OUT_PushAlarm;
import com.mm.android.avnetsdk.param.AV_OUT_QueryIOControlState;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_RealPlay;
import com.mm.android.avnetsdk.param.AV_OUT_Seek;
import com.mm.android.avnetsdk.param.AV_OUT_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Talk;
import com.mm.android.avnetsdk.param.AV_OUT_TalkFormat;
import com.mm.android.avnetsdk.param.RecordFileInfo;

/**
 * The SDK's static facade. Each call hands on to its module; failures leave the reason in
 * AV_GetLastError.
 */
public class AVNetSDK {
	/**
	 * Values kept in CManager's last-error field; AV_GetLastError returns one of these, whatever a
	 * module stored, or 0 on a freshly built CManager.
	 */
	public static final int AV_Illegal_Param = 1;
	public static final int AV_DEV_DISCONNECT = 2;
	public static final int AV_NET_WAIT_TIMEOUT = 3;
	public static final int AV_NO_Record = 4;
	public static final int AV_ALARM_NOT_SUPPORT = 5;
	public static final int AV_ALARM_OUT_NULL = 6;
	public static final int AV_CAN_NOT_SET_NOW = 7;
	public static final int AV_NO_PERMISSION = 8;
	public static final int AV_DEV_HAVE_LOGOUT = 9;
	public static final int AV_Unsupport_Error = 10;

	/**
	 * Reaching getDeviceMdl creates the device module on first use and with it the heartbeat
	 * timer, so the first call that gets here starts the 10-second heartbeat.
	 */
	public static AV_HANDLE AV_Login(AV_IN_Login inParam, AV_OUT_Login outParam) {
		return CManager.instance().getDeviceMdl().login(inParam, outParam);
	}

	/**
	 * Also goes through getDeviceMdl, so a logout before any login still creates the device module
	 * and starts its timer.
	 */
	public static void AV_Logout(AV_HANDLE hLoginID) {
		CManager.instance().getDeviceMdl().logout(hLoginID);
	}

	/**
	 * After this the next facade call builds a new CManager with new module objects and a last
	 * error of 0.
	 */
	public static void AV_Cleanup() {
		CManager.cleanup();
	}

	/**
	 * Reads a volatile field, so a value set on a network or timer thread is seen here; a later
	 * failing call may overwrite it, so read it right after the call that failed.
	 */
	public static int AV_GetLastError() {
		return CManager.instance().getLastError();
	}

	public static boolean AV_QuerrySystemInfo(AV_HANDLE hLoginID, AV_IN_SysInfo inParam, AV_OUT_SysInfo outParam) {
		return CManager.instance().getSysInfoMdl().getSystemInfo(hLoginID, inParam, outParam);
	}

	public static boolean AV_GetDeviceConfig(AV_HANDLE hLoginID, AV_IN_Config inParam, AV_OUT_Config outParam) {
		return CManager.instance().getConfigMdl().AV_GetDeviceConfig(hLoginID, inParam, outParam);
	}

	public static boolean AV_SetDeviceConfig(AV_HANDLE hLoginID, AV_IN_Config inParam, AV_OUT_Config outParam) {
		return CManager.instance().getConfigMdl().AV_SetDeviceConfig(hLoginID, inParam, outParam);
	}

	public static boolean AV_GetNewDeviceConfig(AV_HANDLE hLoginID, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam) {
		return CManager.instance().getConfigMdl().AV_GetNewDeviceConfig(hLoginID, inParam, outParam);
	}

	public static boolean AV_SetNewDeviceConfig(AV_HANDLE hLoginID, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam) {
		return CManager.instance().getConfigMdl().AV_SetNewDeviceConfig(hLoginID, inParam, outParam);
	}

	public static boolean AV_GetNewDeviceConfigEx(AV_HANDLE hLoginID, AV_IN_NewConfigEx inParam, AV_OUT_NewConfigEx outParam) {
		return CManager.instance().getConfigMdl().AV_GetNewDeviceConfigEx(hLoginID, inParam, outParam);
	}

	public static boolean AV_QueryTalkFormat(AV_HANDLE hLoginID, AV_IN_TalkFormat inParam, AV_OUT_TalkFormat outParam) {
		return CManager.instance().getConfigMdl().AV_QueryTalkFormat(hLoginID, inParam, outParam);
	}

	/**
	 * The returned talk handle is the one AV_StopTalk takes.
	 */
	public static AV_HANDLE AV_StartTalk(AV_HANDLE hLoginID, AV_IN_Talk inParam, AV_OUT_Talk outParam) {
		return CManager.instance().getTalkMdl().AV_StartTalk(hLoginID, inParam, outParam);
	}

	public static void AV_StopTalk(AV_HANDLE hTalkHandle) {
		CManager.instance().getTalkMdl().AV_StopTalk(hTalkHandle);
	}

	public static AV_HANDLE AV_RealPlay(AV_HANDLE hLoginID, AV_IN_RealPlay inParam, AV_OUT_RealPlay outParam) {
		return CManager.instance().getRealPlayMdl().AV_RealPlay(hLoginID, inParam, outParam);
	}

	public static void AV_StopRealPlay(AV_HANDLE hRealHandle) {
		CManager.instance().getRealPlayMdl().AV_StopRealPlay(hRealHandle);
	}

	/** Live, network playback and file playback handles all take sound on and off. */
	public static boolean AV_OpenAudio(AV_HANDLE hHandle) {
		// Every handle that is not a CRealPlay, null included, is passed unchanged to the playback
		// module.
		if (hHandle instanceof CRealPlay) {
			return ((CRealPlay) hHandle).openAudio();
		}
		return CManager.instance().getPlayBackMdl().AV_OpenAudio(hHandle);
	}

	/**
	 * Same split by handle type as AV_OpenAudio.
	 */
	public static boolean AV_CloseAudio(AV_HANDLE hHandle) {
		if (hHandle instanceof CRealPlay) {
			return ((CRealPlay) hHandle).closeAudio();
		}
		return CManager.instance().getPlayBackMdl().AV_CloseAudio(hHandle);
	}

	/**
	 * PTZ requests get no reply, so true only means the request bytes were written on the login
	 * connection.
	 */
	public static boolean AV_ControlPTZ(AV_HANDLE hLoginID, AV_IN_PTZ inParam, AV_OUT_PTZ outParam) {
		return CManager.instance().getPTZMdl().AV_ControlPTZ(hLoginID, inParam, outParam);
	}

	/**
	 * Only live-view handles can snap; the file name and nQuality go straight to CRealPlay.
	 */
	public static boolean AV_SnapPicture(AV_HANDLE hRealHandle, String strFileName, int nQuality) {
		if (hRealHandle instanceof CRealPlay) {
			return ((CRealPlay) hRealHandle).snapPicture(strFileName, nQuality);
		}
		// Any other handle, including null and playback handles, fails here with AV_Illegal_Param
		// set.
		CManager.instance().setLastError(AV_Illegal_Param);
		return false;
	}

	/**
	 * For a CRealPlay only inParam is passed on and outParam is left as given.
	 */
	public static boolean AV_StartRecord(AV_HANDLE hHandle, AV_IN_StartRecord inParam, AV_OUT_StartRecord outParam) {
		if (hHandle instanceof CRealPlay) {
			return ((CRealPlay) hHandle).startRecord(inParam);
		}
		return CManager.instance().getPlayBackMdl().startRecord(hHandle, inParam, outParam);
	}

	public static boolean AV_StopRecord(AV_HANDLE hHandle) {
		// A live-view handle always reports true here, whatever stopRecord did.
		if (hHandle instanceof CRealPlay) {
			((CRealPlay) hHandle).stopRecord();
			return true;
		}
		return CManager.instance().getPlayBackMdl().stopRecord(hHandle);
	}

	public static boolean AV_QuerryUserInfo(AV_HANDLE hLoginID, AV_IN_QueryUserInfo inParam, AV_OUT_QueryUserInfo outParam) {
		return CManager.instance().getUserInfoMdl().AV_QuerryUserInfo(hLoginID, inParam, outParam);
	}

	public static AV_HANDLE AV_PlayBackByTime(AV_HANDLE hLoginID, AV_IN_PlayBackByTime inParam, AV_OUT_PlayBackByTime outParam) {
		return CManager.instance().getPlayBackMdl().AV_PlayBackByTime(hLoginID, inParam, outParam);
	}

	/**
	 * Uses the same in and out types as AV_PlayBackByTime but returns only a boolean, no handle.
	 */
	public static boolean AV_DownLoadFileByTime(AV_HANDLE hLoginID, AV_IN_PlayBackByTime inParam, AV_OUT_PlayBackByTime outParam) {
		return CManager.instance().getPlayBackMdl().AV_DownLoadFileByTime(hLoginID, inParam, outParam);
	}

	/**
	 * Takes no login handle: everything the playback module needs comes in inParam.
	 */
	public static AV_HANDLE AV_PlayBackByFile(AV_IN_PlayBackByFile inParam, AV_OUT_PlayBackByFile outParam) {
		return CManager.instance().getPlayBackMdl().AV_PlayBackByFile(inParam, outParam);
	}

	public static boolean AV_PausePlayBack(AV_HANDLE hPlayBackHandle, AV_IN_Pause inParam, AV_OUT_Pause outParam) {
		return CManager.instance().getPlayBackMdl().AV_PausePlayBack(hPlayBackHandle, inParam, outParam);
	}

	public static void AV_StopPlayBack(AV_HANDLE hPlayBackHandle) {
		CManager.instance().getPlayBackMdl().AV_StopPlayBack(hPlayBackHandle);
	}

	/**
	 * Returns the module's int as is, unlike the boolean results of the other playback controls.
	 */
	public static int AV_SeekPlayBack(AV_HANDLE hPlayBackHandle, AV_IN_Seek inParam, AV_OUT_Seek outParam) {
		return CManager.instance().getPlayBackMdl().AV_SeekPlayBack(hPlayBackHandle, inParam, outParam);
	}

	/**
	 * nMultiSpeed is passed unchanged; AV_getPlaySpeed reads back what the module keeps.
	 */
	public static boolean AV_SetPlaySpeed(AV_HANDLE hPlayBackHandle, int nMultiSpeed) {
		return CManager.instance().getPlayBackMdl().AV_SetPlaySpeed(hPlayBackHandle, nMultiSpeed);
	}

	public static int AV_getPlaySpeed(AV_HANDLE hPlayBackHandle) {
		return CManager.instance().getPlayBackMdl().AV_getPlaySpeed(hPlayBackHandle);
	}

	/**
	 * AV_PlayOneFrame is the companion call for the mode switched here.
	 */
	public static void AV_SetPlayOneFrameMode(AV_HANDLE hPlayBackHandle, boolean byFrame) {
		CManager.instance().getPlayBackMdl().AV_SetPlayOneFrameMode(hPlayBackHandle, byFrame);
	}

	public static void AV_PlayOneFrame(AV_HANDLE hPlayBackHandle) {
		CManager.instance().getPlayBackMdl().AV_PlayOneFrame(hPlayBackHandle);
	}

	public static boolean AV_StartDownloadFile(AV_HANDLE hPlayBackHandle, RecordFileInfo recordFileInfo) {
		return CManager.instance().getPlayBackMdl().AV_StartDownloadFile(hPlayBackHandle, recordFileInfo);
	}

	/**
	 * Both IO calls go to the IO-control module with the login handle; only the query has an out
	 * parameter.
	 */
	public static boolean AV_QueryIOControlState(AV_HANDLE hLoginID, AV_IN_QueryIOControlState inParam, AV_OUT_QueryIOControlState outParam) {
		return CManager.instance().getIOControlMdl().QueryIOControlState(hLoginID, inParam, outParam);
	}

	public static boolean AV_IOControl(AV_HANDLE hLoginID, AV_IN_IOControl inParam) {
		return CManager.instance().getIOControlMdl().IOControl(hLoginID, inParam);
	}

	public static boolean AV_StartPushAlarm(AV_HANDLE hLoginID, AV_IN_PushAlarm inParam, AV_OUT_PushAlarm outParam) {
		return CManager.instance().getPushMdl().AV_StartPushAlarm(hLoginID, inParam, outParam);
	}

	public static boolean AV_StopPushAlarm(AV_HANDLE hLoginID, AV_IN_PushAlarmStop inParam) {
		return CManager.instance().getPushMdl().AV_StopPushAlarm(hLoginID, inParam);
	}
}
