/*
 * Packs one PTZ command into a 32-byte packet: the 1-based channel, type and stop flag as bytes
 * 8..10, then three parameters as DWORDs at 12, 16 and 20.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

public class PTZControlRequest implements IPDU {

    public int m_nChannelID = 0;        //0 base
    public int m_nType = 0;             //AV_PTZ_Type
    public int m_nParam1 = 0;
    public int m_nParam2 = 0;
    public int m_nParam3 = 0;
    public boolean m_bStop = false;

    @Override
    public byte[] Serialize() {
        byte[] pbBuf = new byte[32];
        pbBuf[0] = 0x12;
        // Channel 0 goes out as 1.
        pbBuf[8] = (byte)(m_nChannelID + 1);
        pbBuf[9] = (byte)m_nType;
        pbBuf[10] = (byte)(m_bStop ? 1 : 0);
        ExtByte.DWORD(pbBuf, 12, m_nParam1);
        ExtByte.DWORD(pbBuf, 16, m_nParam2);
        ExtByte.DWORD(pbBuf, 20, m_nParam3);
        return pbBuf;
    }

    @Override
    public boolean Deserialize(byte[] pbBuf) {
        return false;
    }
}
