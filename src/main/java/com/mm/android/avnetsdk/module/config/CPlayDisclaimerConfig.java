/*
 * Retrieves play-disclaimer data from a device through a named, sequence-numbered request that
 * also carries the device's session ID. The public getConfig only forwards to getF6Config. That
 * method sends the request, maps a nonzero result code onto the shared last-error value, and
 * returns the disclaimer only when the reply reports success.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.protocolstack.F6ConfigGetRequest;
import com.mm.android.avnetsdk.protocolstack.PlayDisclaimerGetConfigResponse;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

public class CPlayDisclaimerConfig {
	
	public boolean getConfig(CDevice device, AV_IN_NewConfigEx inParam, AV_OUT_NewConfigEx outParam) {
		return getF6Config(device, inParam, outParam);
	}
	
	private boolean getF6Config(CDevice device, AV_IN_NewConfigEx inParam, AV_OUT_NewConfigEx outParam) {
		F6ConfigGetRequest F6Req = new F6ConfigGetRequest();
		PlayDisclaimerGetConfigResponse F6Rep = new PlayDisclaimerGetConfigResponse();
		int nSequenceID = SequenceHelper.getNextID();
		F6Req.mMethodName = inParam.strCfgName;
		F6Req.mChannelID = inParam.nChannelID;
		F6Req.m_nSequenceID = nSequenceID;
		F6Req.m_session = device.getDevInfo().sessionId;
		int nRet = device.pushAsSequenceOperate(F6Req, F6Rep, nSequenceID, CManager.instance().getNetWorkParam().nWaitTime);
		// A failed push is recorded as AV_NET_WAIT_TIMEOUT.
		if(nRet != 0) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
		} else {
			if(F6Rep.nRetCode != 0) {
				// For example, code 4 sets AV_NO_PERMISSION, and any code outside 1 to 4 sets -2.
				switch(F6Rep.nRetCode) {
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
			} else {
				// Code 0 with bRetResult false still returns false, but leaves the last error
				// unchanged.
				if(F6Rep.bRetResult) {	
					outParam.retBuffer = F6Rep.playDisclaimer;
					return true;
				}
			}
		}
		return false;
	}
}
