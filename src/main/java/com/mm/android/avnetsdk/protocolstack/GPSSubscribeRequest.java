/*
 * Encodes a fixed 32-byte request that starts or stops a GPS subscription, with mInterlTime as a
 * DWORD at byte 24 and mKeeptime at byte 28. Deserialize returns false.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

public class GPSSubscribeRequest implements IPDU {

    private boolean mStart;
    private int mInterlTime;
    private int mKeeptime;

    public GPSSubscribeRequest(boolean bStart, int nKeeptime, int nInterlTime) {
        mStart = bStart;
        mKeeptime = nKeeptime;
        mInterlTime = nInterlTime;
    }

    @Override
    public byte[] Serialize() {
        byte[] pbBuf = new byte[32];
        pbBuf[0] = 0x68;
        // Start is sent as 2 and stop as 3.
        pbBuf[8] = (byte)(mStart ? 0x02 : 0x03);
        pbBuf[0xc] = (byte)0x9b;
        ExtByte.DWORD(pbBuf, 24, mInterlTime);
        ExtByte.DWORD(pbBuf, 28, mKeeptime);
        return pbBuf;
    }

    @Override
    public boolean Deserialize(byte[] pbBuf) {
        return false;
    }
}
