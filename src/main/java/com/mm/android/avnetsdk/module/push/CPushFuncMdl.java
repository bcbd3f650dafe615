/*
 * Asks a logged-in device to start or stop sending alarms to a push service, by sending a request
 * PDU and waiting for its reply. Each method casts the login handle to CDevice and takes a fresh
 * sequence ID from SequenceHelper and the wait time from CManager's network parameters. It then
 * fills a request and passes the request, an empty F6CommonResponse, the sequence ID and the wait
 * time to pushAsSequenceOperate. Failure is reported by returning false and recording an error
 * code in CManager.
 */
package com.mm.android.avnetsdk.module.push;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarm;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarmStop;
import com.mm.android.avnetsdk.param.AV_OUT_PushAlarm;
import com.mm.android.avnetsdk.protocolstack.F6CommonResponse;
import com.mm.android.avnetsdk.protocolstack.PushDelRequest;
import com.mm.android.avnetsdk.protocolstack.PushSetRequest;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

public class CPushFuncMdl extends CFuncMdl {

	public CPushFuncMdl()
	{
		;
	}
	
	/**
	 * A null handle or input records AV_Illegal_Param. A disconnected device records
	 * AV_DEV_DISCONNECT and nothing is sent. The handle must be a CDevice, or the cast throws
	 * ClassCastException.
	 */
	public boolean AV_StartPushAlarm(AV_HANDLE hLoginID, AV_IN_PushAlarm inParam, AV_OUT_PushAlarm outParam)
	{
		boolean bRet = false;
		if(hLoginID==null || inParam==null)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		else
		{
			CDevice device = (CDevice)hLoginID;
			if(device.isDisConnect())
			{
				CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			}
			else
			{
				// The same nSequenceID is written into the request and also passed to
				// pushAsSequenceOperate. The device session ID is copied from the device info.
				int nSequenceID = SequenceHelper.getNextID();
				int nWaitTime = CManager.instance().getNetWorkParam().nWaitTime;
				F6CommonResponse pushSetRepPdu = new F6CommonResponse();
				
				PushSetRequest pushSetReqPDU = new PushSetRequest(); 
				pushSetReqPDU.m_nSequenceID = nSequenceID;
				pushSetReqPDU.m_session = device.getDevInfo().sessionId;
				pushSetReqPDU.m_registerId = inParam.strRegisterId;
				pushSetReqPDU.m_periodOfValidity = inParam.nPeriodOfValidity;
				pushSetReqPDU.m_email = inParam.strDeveloperEmail;
				pushSetReqPDU.m_passWord = inParam.strDeveloperPassword;
				pushSetReqPDU.m_pushList = inParam.mapPushList;
				pushSetReqPDU.m_strAuthServerAddr = inParam.strAuthServerAddress;
				pushSetReqPDU.m_nAuthServerPort = inParam.nAuthServerPort;
				pushSetReqPDU.m_strPushServerAddr = inParam.strPushServerAddress;
				pushSetReqPDU.m_nPushServerPort = inParam.nPushServerPort;
				pushSetReqPDU.m_strDevName = inParam.strDevName;
				pushSetReqPDU.m_strDevID = inParam.strDevID;
				// Any nonzero result is recorded as AV_NET_WAIT_TIMEOUT. A zero result with bOK
				// false in the reply is recorded as AV_Unsupport_Error, and only a zero result
				// with bOK true returns true.
				int nRet = device.pushAsSequenceOperate(pushSetReqPDU, pushSetRepPdu,nSequenceID, nWaitTime);
				if(nRet!=0)
				{
					CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
					bRet = false;
				}
				else
				{
					if(!pushSetRepPdu.bOK)
					{
						CManager.instance().setLastError(AVNetSDK.AV_Unsupport_Error);
						bRet = false;					
					}
					else
					{
						bRet = true;
					}
				}
			}
		}
		return bRet;
	}
	
	/**
	 * Unlike starting, stopping does not check whether the device is disconnected. Success here
	 * means only that pushAsSequenceOperate returned zero or more; the reply's bOK flag is not
	 * read.
	 */
	public boolean AV_StopPushAlarm(AV_HANDLE hLoginID, AV_IN_PushAlarmStop inParam)
	{
		boolean bRet = false;
		if(hLoginID==null || inParam==null)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		else
		{
			CDevice device = (CDevice)hLoginID;
			int nSequenceID = SequenceHelper.getNextID();
			int nWaitTime = CManager.instance().getNetWorkParam().nWaitTime;
			F6CommonResponse pushDelRes = new F6CommonResponse();
			PushDelRequest pushDelReq = new PushDelRequest();
			pushDelReq.m_nSequenceID = nSequenceID;
			pushDelReq.m_session = device.getDevInfo().sessionId;
			pushDelReq.m_strRegisterId = inParam.strRegisterID;
			int nRet = device.pushAsSequenceOperate(pushDelReq, pushDelRes, nSequenceID, nWaitTime);
			// Only a negative result counts as failure and is recorded as AV_NET_WAIT_TIMEOUT,
			// whereas the start method treats any nonzero result that way.
			if (nRet<0) {
				CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
				bRet = false;
			} else {
				bRet = true;				
			}
		}
		return bRet;
	}
}
