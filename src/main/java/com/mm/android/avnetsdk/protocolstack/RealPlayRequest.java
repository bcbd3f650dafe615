/*
 * Builds the 32-byte request that starts or stops a real-play stream for one channel; the defaults
 * give channel 0, main stream, start.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

public class RealPlayRequest implements IPDU {

    public int m_nChannelID;        //0 base
    public int m_nSubType;          //0 main, 1 extra stream
    public boolean m_bStart;
    public int mProtocalVer;
    public int mConnectId;

    public RealPlayRequest() {
        m_nChannelID = 0;
        m_nSubType = 0;
        m_bStart = true;
        mProtocalVer = 0;
        mConnectId = 0;
    }

    @Override
    public byte[] Serialize() {
        byte[] pbBuf = new byte[32];
        pbBuf[0] = 0x11;
        // The channel is sent 1-based, so channel 0 is written as 1.
        pbBuf[8] = (byte)(m_nChannelID + 1);
        pbBuf[9] = (byte)(m_bStart ? 1 : 0);
        pbBuf[10] = (byte)m_nSubType;
        // before version 6 the data connection of a channel is addressed by the channel itself
        ExtByte.DWORD(pbBuf, 12, mProtocalVer < 6 ? m_nChannelID : mConnectId);
        return pbBuf;
    }

    @Override
    public boolean Deserialize(byte[] pbBuf) {
        return false;
    }
}
