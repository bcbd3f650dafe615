/*
 * Checks an SMS-receiver configuration request against a login handle, then passes it to
 * CSMSConfig, which sends it to the device. A null handle or null input sets AV_Illegal_Param. A
 * disconnected device sets AV_DEV_DISCONNECT. In both cases false is returned.
 */
package com.mm.android.avnetsdk.module.extConfig;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_SMSConfig;
import com.mm.android.avnetsdk.param.AV_OUT_SMSConfig;

public class CExtConfigFunMdl extends CFuncMdl {

	public boolean setSMSConfig(AV_HANDLE hLoginID, AV_IN_SMSConfig inParam, AV_OUT_SMSConfig outParam) {
		boolean result = false;
		if(hLoginID != null && inParam != null)
		{
			// The login handle is the CDevice itself, so only handles produced by a device login
			// can be cast here.
			CDevice mDevice = (CDevice)hLoginID;
			if(mDevice.isDisConnect())
			{
				CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			}
			else
			{
				CSMSConfig mSMSConfig = new CSMSConfig(mDevice);
				result = mSMSConfig.setSMSConfig(inParam, outParam);
			}
		}
		else
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
		}
		
		return result;
	}
}
