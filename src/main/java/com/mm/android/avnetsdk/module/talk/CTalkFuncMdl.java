/*
 * Entry points that create and end talk sessions. AV_StartTalk returns a CTalk handle only when
 * startTalk fully succeeded, and AV_StopTalk stops the session behind a handle.
 */
package com.mm.android.avnetsdk.module.talk;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_OUT_Talk;

public class CTalkFuncMdl extends CFuncMdl {

	/**
	 * Returns null when the login handle is null, when the device is disconnected (error set
	 * here), or when startTalk fails.
	 */
	public AV_HANDLE AV_StartTalk(AV_HANDLE hLoginID, AV_IN_Talk inParam,AV_OUT_Talk outParam)
	{
		CTalk talk = null;
		if(hLoginID == null)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);						
		}
		else
		{
			//设备处于断开状态
			CDevice device = (CDevice)hLoginID;
			if(device.isDisConnect())
			{
				CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			}
			else
			{
				//创建句柄                             
				talk = new CTalk((CDevice)hLoginID);
				
				//开始对讲
				boolean bRet = talk.startTalk(inParam, outParam);		
				if(!bRet)
				{
					talk = null;
				}			
			} 
		}
								
		return talk;
	}
	
	/**
	 * A null handle only sets AV_Illegal_Param; otherwise stopTalk runs, and it does nothing for a
	 * session that is already stopped.
	 */
	public void AV_StopTalk(AV_HANDLE hTalkHandle)
	{
		if(hTalkHandle == null)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);					
		}
		else
		{
			CTalk talk = (CTalk)hTalkHandle;
			talk.stopTalk();
		}	
	}
}
