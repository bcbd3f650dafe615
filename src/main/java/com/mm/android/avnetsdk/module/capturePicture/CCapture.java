/*
 * One snapshot session on a device, which registers itself with the device when constructed.
 * startCapture sends a capture request under a fresh command serial, and incoming packets fed to
 * onData are joined into one image. stopCapture resends the same parameters with mode -1 under the
 * caller's serial. The image buffer and its fill position are shared between the request side and
 * onData.
 */
package com.mm.android.avnetsdk.module.capturePicture;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Capture;
import com.mm.android.avnetsdk.param.IAV_CaptureDataListener;
import com.mm.android.avnetsdk.protocolstack.CapturePictureRequest;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

public class CCapture implements AV_HANDLE
{
    private CDevice mDevice;
    private AV_IN_Capture mInParam;
    private int mChannelId;
    private IAV_CaptureDataListener mListener;
    private byte[] mData;
    private int mPos;

    public CCapture(CDevice device, AV_IN_Capture inParam)
    {
        mDevice = device;
        mInParam = inParam;
        mDevice.getOperateData().addCapture(this);
    }

    public void setCaptureListener(IAV_CaptureDataListener captureListener)
    {
        mListener = captureListener;
    }

    public int getChannelId()
    {
        return mChannelId;
    }

    /**
     * Each packet has a 32-byte header. A packet with no payload marks the end and hands the
     * joined image to the listener, while a 1056-byte packet adds 1024 bytes.
     */
    public void onData(byte[] data, int nLen)
    {
        if (data == null || nLen < 32 || nLen > data.length)
        {
            return;
        }
        
        int nLength = nLen - 32;//这即是有效数据的长度nLength
        // Channel and serial are single signed header bytes, so values above 127 come out
        // negative.
        int nChannelId = data[8];
        int nCmdSrl = data[25];
        if (nLength == 0)
        {
            if (mPos > 0 && mListener != null && mData != null)
            {
                mListener.captureData(nChannelId, nCmdSrl, mData);
            }
        
            // Only mPos is reset, so the next chunk starts a fresh array that copies none of the
            // old bytes. The array already handed to the listener is therefore not changed.
            mPos = 0;
        }
        else
        {
            if (mData == null)
            {
                mData = new byte[nLength];
                System.arraycopy(data, 32, mData, 0, nLength);
                mPos = nLength;
            }
            else
            {
                byte[] buf = new byte[mPos + nLength];
                System.arraycopy(mData, 0, buf, 0, mPos);
                System.arraycopy(data, 32, buf, mPos, nLength);
                mData = buf;
                mPos += nLength;
            }
        }
    }

    public int startCapture()
    {
        int nCmdSerial = -1;
        
        if (mInParam != null)
        {
            nCmdSerial = SequenceHelper.getNextID();
            boolean bRet = sendRequest(mInParam, nCmdSerial);
            if (!bRet)
            {
                nCmdSerial = -1;
            }
            else
            {
                // Cleared only after a successful send, so a new capture does not append to the
                // last image.
                mData = null;
            }
        }
        
        return nCmdSerial;
    }

    public boolean stopCapture(int nCmdSerial)
    {
        boolean bRet = false;
        if (mInParam != null)
        {
            int nMode = mInParam.mode;
            // Mode -1 marks the request as a stop. The caller's mode is restored afterwards so the
            // same parameters can start again.
            mInParam.mode = -1;
            bRet = sendRequest(mInParam, nCmdSerial);
            mInParam.mode = nMode;
            if (bRet)
            {
                bRet = true;
            }
        }
        
        return bRet;
    }

    private boolean sendRequest(AV_IN_Capture inParam, int nCmdSerial)
    {
        boolean bRet = false;
        CapturePictureRequest req = new CapturePictureRequest();
        req.setChannelId(inParam.channelId);
        mChannelId = inParam.channelId;
        req.setCmdSerial(nCmdSerial);
        req.setImageSize(inParam.imageSize);
        req.setInterSnap(inParam.interSnap);
        req.setMode(inParam.mode);
        req.setQuality(inParam.quality);
        
        COperate operate = new COperate();
        operate.setSendPDU(req);

        int nRet = -1;
        if (null != mDevice && !mDevice.isDisConnect())
        {
            nRet = mDevice.pushOperate(operate);
            if (nRet >= 0)
            {
                bRet = true;
            }
        }

        return bRet;
    }
}
