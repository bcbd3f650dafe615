/*
 * Collects snapshot settings through setters and packs them into one 32-byte request; nothing is
 * checked, so each value goes out as set.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

public class CapturePictureRequest implements IPDU {

    private int mChannelId;
    private int mCmdSerial;
    private int mImageSize;
    private int mInterSnap;
    private int mMode;
    private int mQuality;

    public void setChannelId(int nChannelId) {
        mChannelId = nChannelId;
    }

    public void setCmdSerial(int nCmdSerial) {
        mCmdSerial = nCmdSerial;
    }

    public void setImageSize(int nImageSize) {
        mImageSize = nImageSize;
    }

    public void setInterSnap(int nInterSnap) {
        mInterSnap = nInterSnap;
    }

    public void setMode(int nMode) {
        mMode = nMode;
    }

    public void setQuality(int nQuality) {
        mQuality = nQuality;
    }

    @Override
    public byte[] Serialize() {
        byte[] pbBuf = new byte[32];
        pbBuf[0] = 0x14;
        // Unlike the talk and live-view requests, the channel is written without +1.
        pbBuf[8] = (byte)mChannelId;
        pbBuf[9] = (byte)mMode;
        pbBuf[10] = (byte)mImageSize;
        pbBuf[11] = (byte)mQuality;
        // Byte fields keep only their low 8 bits; the interval fills bytes 12..15.
        ExtByte.DWORD(pbBuf, 12, mInterSnap);
        // Only the low byte of the serial is sent, so 300 goes out as 44.
        pbBuf[25] = (byte)mCmdSerial;
        return pbBuf;
    }

    @Override
    public boolean Deserialize(byte[] pbBuf) {
        return false;
    }
}
