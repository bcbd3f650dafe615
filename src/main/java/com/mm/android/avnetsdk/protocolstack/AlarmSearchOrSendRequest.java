/*
 * Builds a request from a 32-byte header with first byte 0x69 and the type at offset 8. Only type
 * 6 with modes set adds a body, and its length goes in the 4-byte field at offset 4. Deserialize
 * always returns false.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

public class AlarmSearchOrSendRequest implements IPDU {

    private int mType;
    private byte[] mModes;

    public void setType(int nType) {
        mType = nType;
    }

    public void setMode(byte[] modes) {
        mModes = modes;
    }

    @Override
    public byte[] Serialize() {
        // Type 6 carries one trigger mode byte per alarm output as the body.
        int nExtLen = (mType == 6 && mModes != null) ? mModes.length : 0;
        // Example: type 6 with 4 modes gives a 36-byte buffer, with 4 written at offset 4 and the
        // modes at 32 to 35.
        byte[] pbBuf = new byte[32 + nExtLen];
        pbBuf[0] = 0x69;
        pbBuf[8] = (byte)mType;
        if (nExtLen > 0) {
            ExtByte.DWORD(pbBuf, 4, nExtLen);
            System.arraycopy(mModes, 0, pbBuf, 32, nExtLen);
        }
        return pbBuf;
    }

    @Override
    public boolean Deserialize(byte[] pbBuf) {
        return false;
    }
}
