/*
 * Decodes a device reply that lists channel names into m_strChnNames and records in m_nProVer
 * which layout it found. Deserialize reads a little-endian length from bytes 4..7 of the 32-byte
 * header. Byte 8 then picks the layout: sixteen fixed 32-byte name slots (version 0), or one UTF-8
 * body split on "&&" (version 1). Serialize returns null, so the class only decodes.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ChannelNameGetResponse implements IPDU {

    public int m_nProVer;

    public String[] m_strChnNames;

    public ChannelNameGetResponse() {
        m_nProVer = 0;
        m_strChnNames = null;
    }

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] pbuf) {
        int nOffset = 0;
        if (pbuf == null || pbuf.length < 32) {
            return false;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(pbuf);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // This is the body length; zero or a negative value means there are no names, and the
        // method returns false.
        int nLen = byteBuffer.getInt(4);
        if (nLen > 0) {
            if (pbuf[8] == 0) {
                // old format: 16 fixed 32-byte names following the 32-byte header
                if (pbuf.length - nOffset < 17 * 32) {
                    return false;
                }
                // Slots 1..16 start at offsets 32..512, so reading all sixteen needs 544 bytes;
                // any zero padding inside a slot stays in its String.
                m_strChnNames = new String[16];
                for (int i = 1; i <= 16; ++i) {
                    try {
                        m_strChnNames[i - 1] = new String(pbuf, i * 32 + nOffset, 32, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                m_nProVer = 0;
            } else {
                // The declared body must fit after the 32-byte header; for example, a 100-byte
                // buffer allows nLen up to 68.
                if (nLen > pbuf.length - 32) {
                    return false;
                }
                String strAllChn = null;
                try {
                    strAllChn = new String(pbuf, 32, nLen, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return false;
                }
                // Example: the body "Cam1&&Cam2" yields {"Cam1","Cam2"}; split drops trailing
                // empty strings, so a body ending in "&&" gives no empty last name.
                m_strChnNames = strAllChn.split("&&");
                m_nProVer = 1;
            }
            return true;
        }
        return false;
    }
}
