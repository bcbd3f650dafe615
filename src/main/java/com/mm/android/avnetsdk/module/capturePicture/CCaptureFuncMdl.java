/*
 * Handle-level capture calls. createCapture checks a login handle and builds a CCapture with the
 * caller's listener but sends nothing. startCapture sends the request and returns its command
 * serial, and stopCapture needs that same serial.
 */
package com.mm.android.avnetsdk.module.capturePicture;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.CFuncMdl;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Capture;
import com.mm.android.avnetsdk.param.AV_OUT_Capture;
import com.mm.android.avnetsdk.param.IAV_CaptureDataListener;

public class CCaptureFuncMdl extends CFuncMdl
{
    public AV_HANDLE createCapture(AV_HANDLE hLoginID, AV_IN_Capture pstInCapture, AV_OUT_Capture pstOutCapture)
    {
        CCapture capture = null;
        
        // Null arguments set AV_Illegal_Param as last error and return null. pstOutCapture is
        // checked but not filled.
        if (null == hLoginID || null == pstInCapture || null == pstOutCapture)
        {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return capture;
        }
        
        IAV_CaptureDataListener captureDataListener = pstInCapture.captureListener;
        
        CDevice device = (CDevice)hLoginID;
        // A disconnected device gives AV_DEV_DISCONNECT and no capture object, so nothing is
        // registered with the device.
        if (device.isDisConnect())
        {
            CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
            return capture;
        }
        
        capture = new CCapture(device, pstInCapture);
        capture.setCaptureListener(captureDataListener);

        return capture;
    }

    public int startCapture(AV_HANDLE hCapture)
    {
        int nCmdSerial = -1;
        
        if (null == hCapture)
        {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return nCmdSerial;
        }

        CCapture capture = (CCapture)hCapture;
        // Returns -1 if the capture has no input parameters or the send failed. The handle must
        // come from createCapture, or the cast throws.
        nCmdSerial = capture.startCapture();
        
        return nCmdSerial;
    }

    public boolean stopCapture(AV_HANDLE hCapture, int nCmdSerial)
    {
        boolean bRet = false;
        
        if (null == hCapture)
        {
            CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
            return bRet;
        }

        CCapture capture = (CCapture)hCapture;
        bRet = capture.stopCapture(nCmdSerial);
        
        return bRet;
    }
}
