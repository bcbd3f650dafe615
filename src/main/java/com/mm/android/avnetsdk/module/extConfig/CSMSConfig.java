/*
 * Sends one SMS-receiver configuration to a device and reads back whether the device accepted it.
 * The request PDU copies the four input fields, and a response PDU is attached to the same
 * operation. The device call then blocks for up to the configured network wait time.
 */
package com.mm.android.avnetsdk.module.extConfig;

import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_IN_SMSConfig;
import com.mm.android.avnetsdk.param.AV_OUT_SMSConfig;
import com.mm.android.avnetsdk.protocolstack.SMReceiverRequest;
import com.mm.android.avnetsdk.protocolstack.SMReceiverResponse;

public class CSMSConfig {

	private CDevice mDevice = null;
	
	public CSMSConfig(CDevice inDevice) {
		mDevice = inDevice;
	}

	public boolean setSMSConfig(AV_IN_SMSConfig inParam, AV_OUT_SMSConfig outParam) {
		boolean result = false;
		
		SMReceiverRequest reqPdu = new SMReceiverRequest();
		reqPdu.m_enable = inParam.enable;
		reqPdu.m_mobileNumbers = inParam.mobileNumbers;
		reqPdu.m_title = inParam.title;
		reqPdu.m_type = inParam.type;
		
		SMReceiverResponse repPdu = new SMReceiverResponse();
		
		COperate smsOperate = new COperate(OpType.EXT_SMS_CONFIG);
		smsOperate.setSendPDU(reqPdu);
		smsOperate.setRecvPDU(repPdu);
		
		// The device is checked again here; if it is null or disconnected, nothing is sent and
		// false is returned without setting a last error.
		if(mDevice != null && !mDevice.isDisConnect())
		{
			int ret = mDevice.pushOperate(smsOperate, CManager.instance().getNetWorkParam().nWaitTime);
			// True only means the exchange completed. The device's own verdict is in
			// outParam.success, so a rejected configuration still returns true.
			if(ret >= 0)
			{
				outParam.success = repPdu.isOK;
				result = true;
			}
		}
		
		return result;
	}
}
