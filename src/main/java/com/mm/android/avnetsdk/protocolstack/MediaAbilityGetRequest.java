/*
 * Builds a 32-byte query with "config" at bytes 8..13, command byte 0x85, and the info type and
 * channel as little-endian DWORDs at 16 and 20.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;

public class MediaAbilityGetRequest implements IPDU {

    public int m_nInfoType;
    public int m_nChannelID;

    @Override
    public byte[] Serialize() {
        byte[] pbBuf = new byte[32];
        try {
            byte[] temp = "config".getBytes("utf-8");
            System.arraycopy(temp, 0, pbBuf, 8, temp.length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pbBuf[0] = (byte)0x85;
        ExtByte.DWORD(pbBuf, 16, m_nInfoType);
        // The channel is sent as given, with no 1-based shift.
        ExtByte.DWORD(pbBuf, 20, m_nChannelID);
        return pbBuf;
    }

    @Override
    public boolean Deserialize(byte[] pbBuf) {
        return false;
    }
}
