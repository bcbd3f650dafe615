/*
 * GPS subscription handle for one device. sendGpsSubscibe queues the request and, once it is
 * queued, registers this object in the device's operate data. After that, onData turns each
 * comma-separated UTF-8 report into an AV_GPSInfo for the listener. Stopping sends the same
 * request with start false and zero times.
 */
package com.mm.android.avnetsdk.module.alarmSubscibe;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.AV_GPSInfo;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.IAV_GPSListener;
import com.mm.android.avnetsdk.protocolstack.GPSSubscribeRequest;

import java.io.UnsupportedEncodingException;

public class CGpsSubscibe implements AV_HANDLE
{
    private IAV_GPSListener mGpsListener;
    private CDevice mDevice;

    public CGpsSubscibe(CDevice device)
    {
        mDevice = device;
    }

    public void setGpsListener(IAV_GPSListener gpsListener)
    {
        mGpsListener = gpsListener;
    }

    /**
     * Returns -1 without parsing when no listener or device is set, and 0 after the listener has
     * been called.
     */
    public int onData(byte[] data, int nOffset, int nLen)
    {
        if (null == mGpsListener || null == mDevice)
        {
            return -1;
        }
        
        String strData = null;
        try
        {
            strData = new String(data, nOffset, nLen, "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        AV_GPSInfo stInfo = new AV_GPSInfo();
        String[] strTemp = strData.split(",");
        // Coordinates arrive as offset integers in millionths. A latitude field of 120500000 gives
        // (120500000 - 90000000) / 1e6 = 30.5, and a longitude field of 60000000 gives -120.0.
        stInfo.latidude = (Long.parseLong(strTemp[0]) - 90000000) / 1e6;
        stInfo.longitude = (Long.parseLong(strTemp[1]) - 180000000) / 1e6;
        stInfo.speed = Long.parseLong(strTemp[2]);
        stInfo.height = Long.parseLong(strTemp[3]);
        stInfo.angle = Long.parseLong(strTemp[4]);
        // Field 5 is not read. Fields 6 and 7 count as true only when exactly "1", and field 8
        // must be an integer or parseInt throws.
        stInfo.antennaState = strTemp[6].equals("1");
        stInfo.orientationState = strTemp[7].equals("1");
        stInfo.starCount = Integer.parseInt(strTemp[8]);

        mGpsListener.dealGPS(mDevice, stInfo);

        return 0;
    }

    public boolean sendGpsSubscibe(boolean bStart, int nKeepTime, int nInterTime)
    {
        boolean bRet = false;
        
        GPSSubscribeRequest req = new GPSSubscribeRequest(bStart, nKeepTime, nInterTime);
        
        COperate operate = new COperate();
        operate.setSendPDU(req);

        int nRet = -1;
        if (null != mDevice && !mDevice.isDisConnect())
        {
            nRet = mDevice.pushOperate(operate);
            if (nRet >= 0)
            {
                bRet = true;
                // Registration happens only after a successful push, so a failed send registers
                // nothing.
                mDevice.getOperateData().setGps(this);
            }
        }

        return bRet;
    }

    public void stopGpsSubscibe()
    {
        GPSSubscribeRequest req = new GPSSubscribeRequest(false, 0, 0);
        
        COperate operate = new COperate();
        operate.setSendPDU(req);

        if (null == mDevice || mDevice.isDisConnect())
        {
            return;
        }
        
        mDevice.pushOperate(operate);
    }
}
