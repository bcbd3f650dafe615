/*
 * Queries a connected device for one kind of system information, chosen by inParam.nType.
 * getSystemInfo checks its arguments and builds a request PDU carrying the type and subtype. Three
 * parallel switches on nType then pick the operation type, the empty response PDU that the device
 * fills, and the processor that copies that response into outParam. Each recognised type code
 * appears in all three switches, and they must stay in step. The operation is pushed to the
 * device, the processor runs only when the push succeeds, and every failure sets CManager's last
 * error and returns false.
 */
package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceAttrResponse;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceDiskStateResponse;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceFunListResponse;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceIDResponse;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceVersionResponse;
import com.mm.android.avnetsdk.protocolstack.SI_FrontCaptureResponse;
import com.mm.android.avnetsdk.protocolstack.SI_RecordEnableResponse;
import com.mm.android.avnetsdk.protocolstack.SI_SystemInfoGetRequest;
import com.mm.android.avnetsdk.protocolstack.SI_TalkPropertyResponse;
import com.mm.android.avnetsdk.protocolstack.SI_VideoPropertyResponse;

public class CSysInfoMdl extends CFuncMdl {

	public CSysInfoMdl()
	{
		
	}
	
	/**
	 * Returns true only when the device answers and the processor reports success. Otherwise it
	 * returns false with the last error set: AV_Illegal_Param for a null or non-CDevice handle or
	 * null params, AV_DEV_DISCONNECT for a disconnected device, and AV_NET_WAIT_TIMEOUT for any
	 * nonzero pushOperate result.
	 */
	public boolean getSystemInfo(AV_HANDLE hLoginID,AV_IN_SysInfo inParam,AV_OUT_SysInfo outParam)
	{			
		boolean bRet = false;		
		if (hLoginID == null || false == (hLoginID instanceof CDevice) || inParam == null || outParam == null)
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
				//创建请求PDU
				SI_SystemInfoGetRequest sysInfoReqPDU = new SI_SystemInfoGetRequest();
				sysInfoReqPDU.m_nType = inParam.nType;
				sysInfoReqPDU.m_nSubType = inParam.nSubType;
				
				// All three lookups switch on nType only; nSubType and value are passed but not
				// read. For example, nType 8 gives REQ_SI_DEVICE_VERSION, SI_DeviceVersionResponse
				// and DeviceVersionProcessor.
				OpType opType = getCorrespondingOpType(inParam.nType,inParam.nSubType,inParam.value);			
				IPDU sysInfoRepPDU = getCorrespondingResponsePDU(inParam.nType,inParam.nSubType,inParam.value);
				IInfoProcessor infoProcessor = getCorrespondingInfoProcessor(inParam.nType,inParam.nSubType,inParam.value);
				
				//创建操作并执行
				COperate op = new COperate(opType);
				// The response PDU is attached to the operation so that the device fills it in
				// place; the processor later reads this same object.
				op.setSRPDU(sysInfoReqPDU, sysInfoRepPDU);
				// Waits up to the configured nWaitTime, and any nonzero result is reported as a
				// timeout.
				int nRet = device.pushOperate(op,CManager.instance().getNetWorkParam().nWaitTime);
				if(nRet != 0)
				{
					CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
				}
				else
				{
					bRet = infoProcessor.processPDU(sysInfoRepPDU,inParam,outParam);	
				}
			}
		}
		return bRet;
	}
	
	/**
	 * Unrecognised type codes yield OpType.NULL.
	 */
	private OpType getCorrespondingOpType(int nType, int nSubType,Object value)
	{
		OpType type = OpType.NULL;
		switch(nType)
		{			
			case 4:
			{
				type = OpType.REQ_SI_VIDEO_PROPERTY;	
			}
			break;
			case 1:
			{
				type = OpType.REQ_SI_DEVICE_ATTR;	
			}
			break;
			case 8:
			{
				type = OpType.REQ_SI_DEVICE_VERSION;	
			}
			break;
			case 7:
			{
				type = OpType.REQ_SI_DEVICE_ID;	
			}
			break;
			case 2:
			{
				type = OpType.REQ_SI_DEVICE_DISK;	
			}
			break;
			case 25:
			{
				type = OpType.REQ_SI_DEVICE_PICTURE;	
			}
			break;
			case 26:
			{
				type = OpType.REQ_SI_DEVICE_FUN_LIST;	
			}
			break;
			case 10:
			{
				type = OpType.REQ_SI_AUDIO_TALK_FORMAT;
			}
			break;
			case 32:
			{
				type = OpType.REQ_SI_FRONT_CAPTURE;
			}
			break;
			default:
			break;
		}
		
		return type;						
	}
	
	/**
	 * Unrecognised type codes yield null.
	 */
	private IInfoProcessor getCorrespondingInfoProcessor(int nType, int nSubType,Object value)
	{
		IInfoProcessor infoProcessor = null;
		switch(nType)
		{			
			case 4:
			{
				infoProcessor = new VideoPropertyProcessor();
			}
			break;
			case 1:
			{
				infoProcessor = new DeviceAttrProcessor();
			}
			break;
			case 8:
			{
				infoProcessor = new DeviceVersionProcessor();
			}
			break;
			case 7:
			{
				infoProcessor = new DeviceIDProcessor();
			}
			break;
			case 2:
			{
				infoProcessor = new DeviceDiskStateProcessor();
			}
			break;
			case 25:
			{
				infoProcessor = new RecordEnableProcessor();
			}
			break;
			case 26:
			{
				infoProcessor = new DeviceFunListProcessor();		
			}
			break;
			case 10:
			{
				infoProcessor = new TalkPropertyProcessor();
			}
			break;
			case 32:
			{
				infoProcessor = new FrontCaptureProcessor();
			}
			break;
			
			default:
			break;
		}
		
		return infoProcessor;							
	}
	
	/**
	 * A fresh response object is created on every call, so no state from an earlier query carries
	 * over. Unrecognised type codes yield null.
	 */
	private IPDU getCorrespondingResponsePDU(int nType, int nSubType,Object value)
	{
		IPDU sysInfoRepPDU = null;
		switch(nType)
		{			
			case 4:
			{
				sysInfoRepPDU = new SI_VideoPropertyResponse();
			}
			break;
			case 1:
			{
				sysInfoRepPDU = new SI_DeviceAttrResponse();
			}
			break;
			case 8:
			{
				sysInfoRepPDU = new SI_DeviceVersionResponse();
			}
			break;
			case 7:
			{
				sysInfoRepPDU = new SI_DeviceIDResponse();
			}
			break;
			case 2:
			{
				sysInfoRepPDU = new SI_DeviceDiskStateResponse();
			}
			break;
			case 25:
			{
				sysInfoRepPDU = new SI_RecordEnableResponse();
			}
			break;
			case 26:
			{
				sysInfoRepPDU = new SI_DeviceFunListResponse();
			}
			break;
			case 10:
			{
				sysInfoRepPDU = new SI_TalkPropertyResponse();
			}
			break;
			case 32:
			{
				sysInfoRepPDU = new SI_FrontCaptureResponse();
			}
			break;
			default:
			break;
		}
		
		return sysInfoRepPDU;
	}
}
