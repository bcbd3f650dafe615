/*
 * Reads and writes named configuration on a device over a sequence-numbered exchange. Each call
 * takes a fresh ID from SequenceHelper and stores it in the request. The same ID, with the
 * request/response pair, goes to pushAsSequenceOperate, which fills the response. setNewConfig
 * turns the device's result code into the shared last-error value; getNewConfig returns the
 * response buffer untouched.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_NewConfig;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfig;
import com.mm.android.avnetsdk.protocolstack.F5CommonResponse;
import com.mm.android.avnetsdk.protocolstack.NewConfigGetRequest;
import com.mm.android.avnetsdk.protocolstack.NewConfigGetResponse;
import com.mm.android.avnetsdk.protocolstack.NewConfigSetRequest;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

public class CNewConfig {
	
	public boolean setNewConfig(CDevice device, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam) {
		NewConfigSetRequest  newCfgSetReq = new NewConfigSetRequest();
		F5CommonResponse newCfgSetRep = new F5CommonResponse();
		int nSequenceID = SequenceHelper.getNextID();
		newCfgSetReq.m_nSequence = nSequenceID;
		newCfgSetReq.m_buffer = inParam.setBuffer;
		newCfgSetReq.m_nChannel = inParam.nChannelID;
		newCfgSetReq.m_strCfgName = inParam.strCfgName;
		
		int nRet = device.pushAsSequenceOperate(newCfgSetReq, newCfgSetRep, nSequenceID, CManager.instance().getNetWorkParam().nWaitTime);
		// A nonzero push result fails as AV_Illegal_Param before the response is examined.
		if(nRet != 0) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		
		// bOK takes precedence: a response flagged OK succeeds whatever its code. Otherwise code 0
		// also succeeds. For example, code 3 sets AV_CAN_NOT_SET_NOW and returns false, while code
		// 7 falls to default and sets -2.
		if(newCfgSetRep.bOK) {
			return true;
		}
		switch(newCfgSetRep.nRetCode) {
		case 0:
			return true;
		case 1:
			CManager.instance().setLastError(-1);
			break;
		case 2:
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			break;
		case 3:
			CManager.instance().setLastError(AVNetSDK.AV_CAN_NOT_SET_NOW);
			break;
		case 4:
			CManager.instance().setLastError(AVNetSDK.AV_NO_PERMISSION);
			break;
		default:
			CManager.instance().setLastError(-2);
			break;
		}
		return false;
	}

	public boolean getNewConfig(CDevice device, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam) {
		NewConfigGetRequest  newCfgReq = new NewConfigGetRequest();
		NewConfigGetResponse newCfgRep = new NewConfigGetResponse();
		int nSequenceID = SequenceHelper.getNextID();
		newCfgReq.m_cfgName = inParam.strCfgName;
		newCfgReq.m_nChannel = inParam.nChannelID;
		newCfgReq.m_nSequence = nSequenceID;
		int nRet = device.pushAsSequenceOperate(newCfgReq, newCfgRep, nSequenceID, CManager.instance().getNetWorkParam().nWaitTime);
		// Unlike the setter, a failed push here is recorded as AV_NET_WAIT_TIMEOUT, and no result
		// code in the reply is checked.
		if(nRet != 0) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return false;
		}
		
		outParam.retBuffer = newCfgRep.m_buffer;
		return true;
	}

	/**
	 * Not supported; returns false and leaves the last error untouched.
	 */
	public boolean delConfig(CDevice device, AV_IN_NewConfig inParam, AV_OUT_NewConfig outParam) {
		return false;
	}

}
