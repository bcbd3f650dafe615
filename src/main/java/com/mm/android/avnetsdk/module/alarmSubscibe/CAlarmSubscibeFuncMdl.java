/*
 * Entry points for GPS subscription. A login handle, which must be a CDevice, is checked and
 * turned into a CGpsSubscibe that sends the subscribe request. That same object is the handle
 * later passed back to stop it.
 */
package com.mm.android.avnetsdk.module.alarmSubscibe;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_GPS;
import com.mm.android.avnetsdk.param.AV_OUT_GPS;
import com.mm.android.avnetsdk.param.IAV_GPSListener;

public class CAlarmSubscibeFuncMdl extends CFuncMdl
{
    public AV_HANDLE sendGPSAlarm(AV_HANDLE hLoginID, AV_IN_GPS pstInGps, AV_OUT_GPS pstOutGps)
    {
        CGpsSubscibe subscibe = null;
        
        // Any null argument sets AV_Illegal_Param as last error and returns null. pstOutGps is
        // checked but never written.
        if (null == hLoginID || null == pstInGps || null == pstOutGps)
        {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return subscibe;
        }
        
        boolean bStart = pstInGps.start;
        int nKeepTime = pstInGps.keepTime;
        int nInterTime = pstInGps.interlTime;
        IAV_GPSListener listener = pstInGps.listener;
        
        CDevice device = (CDevice)hLoginID;
        if (device.isDisConnect())
        {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
            return subscibe;
        }
        
        subscibe = new CGpsSubscibe(device);
        subscibe.setGpsListener(listener);
        // The send is not awaited, so true only means the device took the request. On false the
        // caller gets null and no new last error is set.
        boolean bRet = subscibe.sendGpsSubscibe(bStart, nKeepTime, nInterTime);
        if (!bRet)
        {
            subscibe = null;
        }
        
        return subscibe;
    }

    public void stopGPSAlarm(AV_HANDLE hGpsHandle)
    {
        if (null == hGpsHandle)
        {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return;
        }
        
        CGpsSubscibe subscibe = (CGpsSubscibe)hGpsHandle;
        subscibe.stopGpsSubscibe();
    }
}
