/*
 * Builds a PTZControlRequest from the caller's parameters and writes it through the device's main
 * socket without waiting for an answer.
 */
package com.mm.android.avnetsdk.module.ptz;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.protocolstack.PTZControlRequest;

/**
 * PTZ commands go on the login connection and get no reply.
 */
public class CPTZFuncMdl extends CFuncMdl {

	public boolean AV_ControlPTZ(AV_HANDLE hLoginID, AV_IN_PTZ inParam, AV_OUT_PTZ outParam) {
		// A null handle or in parameter sets AV_Illegal_Param; outParam is never read or filled.
		if (null == hLoginID || null == inParam) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		// The handle must be the CDevice returned by login; any other type throws
		// ClassCastException.
		CDevice device = (CDevice) hLoginID;
		if (device.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return false;
		}
		PTZControlRequest req = new PTZControlRequest();
		req.m_nChannelID = inParam.nChannelID;
		req.m_nType = inParam.nType;
		req.m_nParam1 = inParam.nParam1;
		req.m_nParam2 = inParam.nParam2;
		req.m_nParam3 = inParam.nParam3;
		req.m_bStop = inParam.bStop;
		COperate op = new COperate();
		op.setSendPDU(req);
		// True once the bytes were written; a disconnect found in pushOperate or a failed write
		// gives false with no error code set here.
		return device.pushOperate(op) >= 0;
	}
}
