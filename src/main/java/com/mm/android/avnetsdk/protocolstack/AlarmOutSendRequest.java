/*
 * Builds a fixed 32-byte request with first byte 0x6a and the type as one byte at offset 8. The
 * alarm id and control flag follow as 4-byte values at offsets 12 and 16, and every other byte
 * stays zero. Deserialize always returns false.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

public class AlarmOutSendRequest implements IPDU {

    private int mType;
    private int mAlarmId;
    private int mControlflag;

    public void setType(int nType) {
        mType = nType;
    }

    /**
     * The Integer argument is unboxed, so null throws NullPointerException.
     */
    public void setAlarmId(Integer nAlarmId) {
        mAlarmId = nAlarmId;
    }

    public void setControlflag(Integer nControlflag) {
        mControlflag = nControlflag;
    }

    @Override
    public byte[] Serialize() {
        byte[] pbBuf = new byte[32];
        pbBuf[0] = 0x6a;
        pbBuf[8] = (byte)mType;
        ExtByte.DWORD(pbBuf, 12, mAlarmId);
        ExtByte.DWORD(pbBuf, 16, mControlflag);
        return pbBuf;
    }

    @Override
    public boolean Deserialize(byte[] pbBuf) {
        return false;
    }
}
