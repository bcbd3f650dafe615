/*
 * Implements IConfig over the classic config PDUs. Each call wraps one request/response pair in a
 * COperate and pushes it on the device with the configured wait time. Reads and writes both
 * address data by nNormalCfgType, nNormalCfgSubType and the channel in nExpandData. Writes send
 * setBuffer and read its length, so it must be non-null. delConfig always returns false.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.protocolstack.ConfigGetRequest;
import com.mm.android.avnetsdk.protocolstack.ConfigGetResponse;
import com.mm.android.avnetsdk.protocolstack.ConfigSetRequest;
import com.mm.android.avnetsdk.protocolstack.ConfigSetResponse;

public class SysConfig implements IConfig {

	@Override
	public boolean setConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam) {
		ConfigSetRequest pduReq = new ConfigSetRequest();
		ConfigSetResponse pduRep = new ConfigSetResponse();
		pduReq.mConfigType = inParam.nNormalCfgType;
		pduReq.mParam = inParam.nNormalCfgSubType;
		pduReq.m_ChannelNo = inParam.nExpandData;
		pduReq.mBuf = inParam.setBuffer;
		pduReq.mBufLen = pduReq.mBuf.length;
		COperate op = new COperate(OpType.REQ_CFG_SET);
		op.setSRPDU(pduReq, pduRep);
		int nRet = device.pushOperate(op, CManager.instance().getNetWorkParam().nWaitTime);
		// A push failure becomes AV_Illegal_Param. A delivered reply with a nonzero nResultCode
		// fails silently, leaving the last error as it was.
		if(nRet != 0) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		if(pduRep.nResultCode == 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean getConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam) {
		ConfigGetRequest pduReq = new ConfigGetRequest();
		pduReq.m_nConfigType = inParam.nNormalCfgType;
		pduReq.m_nParam = inParam.nNormalCfgSubType;
		pduReq.m_ChannelNo = inParam.nExpandData;
		ConfigGetResponse repPDU = new ConfigGetResponse();
		COperate op = new COperate(OpType.REQ_CFG_GET_ENCODE);
		op.setSRPDU(pduReq, repPDU);
		int nRet = device.pushOperate(op, CManager.instance().getNetWorkParam().nWaitTime);
		if(nRet != 0) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		// The raw response buffer is returned as-is; no result code in the reply is checked.
		outParam.value = repPDU.m_retBuffer;
		return true;
	}

	@Override
	public boolean delConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam) {
		return false;
	}

}
