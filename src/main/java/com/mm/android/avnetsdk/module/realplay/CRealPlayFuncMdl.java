/*
 * Checks the login handle and input, then builds a CRealPlay on the device and returns it as the
 * stream handle. On failure it returns null with the last error set, either here or by
 * startRealPlay. AV_StopRealPlay accepts only CRealPlay handles; any other object, null included,
 * sets AV_Illegal_Param.
 */
package com.mm.android.avnetsdk.module.realplay;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_OUT_RealPlay;

/**
 * Entry points that start and stop live streams on a logged-in device.
 */
public class CRealPlayFuncMdl extends CFuncMdl {

	public AV_HANDLE AV_RealPlay(AV_HANDLE hLoginID, AV_IN_RealPlay inParam, AV_OUT_RealPlay outParam) {
		if (null == hLoginID || null == inParam) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return null;
		}
		// Any login handle that is not a CDevice fails this cast.
		CDevice device = (CDevice) hLoginID;
		if (device.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return null;
		}
		CRealPlay realPlay = new CRealPlay(device);
		if (!realPlay.startRealPlay(inParam, outParam)) {
			realPlay = null;
		}
		return realPlay;
	}

	public void AV_StopRealPlay(AV_HANDLE hRealHandle) {
		if (hRealHandle instanceof CRealPlay) {
			((CRealPlay) hRealHandle).stopRealPlay();
		} else {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
	}
}
