/*
 * Reads and writes SMS receiver settings (enable flag, type, title, mobile numbers) through the
 * IConfig interface using sequence-numbered exchanges. Both calls first refuse a null or
 * disconnected device and null parameters. They then send a request carrying a fresh
 * SequenceHelper ID and wait on pushAsSequenceOperate with the configured wait time. Unlike the
 * other config classes, failures here return false without setting a last error.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_SMSConfig;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_SMSGetConfig;
import com.mm.android.avnetsdk.protocolstack.SMReceiverGetRequest;
import com.mm.android.avnetsdk.protocolstack.SMReceiverGetResponse;
import com.mm.android.avnetsdk.protocolstack.SMReceiverSetRequest;
import com.mm.android.avnetsdk.protocolstack.SMReceiverSetResponse;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

public class CSMSConfig implements IConfig {

	@Override
	public boolean setConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam) {
		if(device == null || device.isDisConnect() ||
				inParam == null || outParam == null) {
			return false;
		}
		SMReceiverSetRequest request = new SMReceiverSetRequest();
		request.m_transactionID = SequenceHelper.getNextID();
		// inParam.value must be an AV_IN_SMSConfig. Another type throws ClassCastException, and a
		// null value throws NullPointerException on the field reads below.
		AV_IN_SMSConfig smsCfg = (AV_IN_SMSConfig)inParam.value;
		request.m_enable = smsCfg.enable;
		request.m_mobileNumbers = smsCfg.mobileNumbers;
		request.m_title = smsCfg.title;
		request.m_type = smsCfg.type;
		SMReceiverSetResponse response = new SMReceiverSetResponse();
		COperate smsOperate = new COperate(OpType.EXT_SMS_CONFIG);
		smsOperate.setSendPDU(request);
		smsOperate.setRecvPDU(response);
		int ret = device.pushAsSequenceOperate(request, response, request.m_transactionID, CManager.instance().getNetWorkParam().nWaitTime);
		// Only a negative push result counts as failure here, so a positive return falls through
		// to the isOK check.
		if(ret < 0) {
			return false;
		}
		if(response.isOK) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean getConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam) {
		if(device == null || device.isDisConnect() ||
				inParam == null || outParam == null) {
			return false;
		}
		SMReceiverGetRequest smrGetReq = new SMReceiverGetRequest();
		SMReceiverGetResponse smrGetRep = new SMReceiverGetResponse();
		smrGetReq.m_sequence = SequenceHelper.getNextID();
		
		int ret = device.pushAsSequenceOperate(smrGetReq, smrGetRep, smrGetReq.m_sequence, CManager.instance().getNetWorkParam().nWaitTime);
		
		// As in setConfig, only negative results fail. The reply fields are then copied into a new
		// AV_OUT_SMSGetConfig, with m_mobileNumbers becoming receivers.
		if(ret < 0) {
			return false;
		}
		AV_OUT_SMSGetConfig outVal = new AV_OUT_SMSGetConfig();
		outVal.enable = smrGetRep.m_enable;
		outVal.type = smrGetRep.m_type;
		outVal.title = smrGetRep.m_title;
		outVal.receivers = smrGetRep.m_mobileNumbers;
		outParam.value = outVal;
		return true;
	}

	@Override
	public boolean delConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam) {
		return false;
	}

}
