/*
 * Builds a 32-byte request with the ASCII text "config" at bytes 8..13, command byte 0xa8, and the
 * value 10 at byte 16.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.io.UnsupportedEncodingException;

public class ChannelNameGetRequest implements IPDU {

    @Override
    public byte[] Serialize() {
        byte[] pbBuf = new byte[32];
        try {
            byte[] temp = "config".getBytes("utf-8");
            System.arraycopy(temp, 0, pbBuf, 8, temp.length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pbBuf[0] = (byte)0xa8;
        // Byte 16 is set after the text copy, which ends at byte 13, so the two writes do not
        // overlap.
        pbBuf[16] = (byte)10;
        return pbBuf;
    }

    @Override
    public boolean Deserialize(byte[] pbBuf) {
        return false;
    }
}
