/*
 * Fetches media-ability data for one channel and info type from a device, through the generic
 * config interface. Only reads are implemented. getConfig copies the caller's CFG_MediaAbility
 * fields into a request PDU and pairs it with a fresh response PDU in a COperate. It then pushes
 * the operation on the device with the configured wait time and hands back the response's raw
 * buffer.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.CFG_MediaAbility;
import com.mm.android.avnetsdk.protocolstack.MediaAbilityGetRequest;
import com.mm.android.avnetsdk.protocolstack.MediaAbilityGetResponse;

public class CMediaAbility implements IConfig {

	/**
	 * Unsupported: reports failure without recording a last error.
	 */
	@Override
	public boolean setConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam) {
		return false;
	}

	@Override
	public boolean getConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam) {
		// inParam.value must be a CFG_MediaAbility; any other type, or null, fails early with
		// AV_Illegal_Param.
		if(!(inParam.value instanceof CFG_MediaAbility)) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		CFG_MediaAbility val = (CFG_MediaAbility)inParam.value;
		MediaAbilityGetResponse magRepPDU = new MediaAbilityGetResponse();
		MediaAbilityGetRequest magReqPDU = new MediaAbilityGetRequest();
		magReqPDU.m_nChannelID = val.nChannelID;
		magReqPDU.m_nInfoType = val.nInfoType;
		COperate op = new COperate(OpType.REQ_MEDIA_ABILITY);
		op.setSRPDU(magReqPDU, magRepPDU);
		int nRet = device.pushOperate(op, CManager.instance().getNetWorkParam().nWaitTime);
		// Any nonzero push result is reported as AV_Illegal_Param.
		if(nRet != 0) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		outParam.value = magRepPDU.m_retBuffer;
		return true;
	}

	/**
	 * Unsupported: returns false and leaves the last error untouched.
	 */
	@Override
	public boolean delConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam) {
		return false;
	}

}
