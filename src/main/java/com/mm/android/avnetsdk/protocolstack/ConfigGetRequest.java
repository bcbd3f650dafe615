/*
 * Encodes a fixed 32-byte request for one configuration block. Byte 0 holds the command, "config"
 * sits at byte 8, and byte 16 carries m_nConfigType as a single byte. Depending on the type,
 * m_nParam and m_ChannelNo go into byte 17, 18, 24 or 25. Deserialize returns false; replies are
 * read by ConfigGetResponse.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.io.UnsupportedEncodingException;

public class ConfigGetRequest implements IPDU {

    public int m_nConfigType;

    public int m_nParam;
    public int	m_ChannelNo;       //ch

    public ConfigGetRequest() {
        m_nConfigType = 0;
        m_nParam = 0;
        m_ChannelNo = 0;
    }

    @Override
    public byte[] Serialize() {
        byte[] pbBuf = new byte[32];
        try {
            byte[] temp = "config".getBytes("utf-8");
            System.arraycopy(temp, 0, pbBuf, 8, temp.length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        pbBuf[0] = (byte)163;
        // The cast keeps only the low 8 bits of the type; the checks below may overwrite this
        // byte.
        pbBuf[16] = (byte) m_nConfigType;

        // Types 243..262 are sent as type 124 with a sub-index in byte 24; for example, type 245
        // gives byte 24 = 3, and byte 25 holds the channel.
        if (m_nConfigType > 242 && m_nConfigType < 263) {
            pbBuf[16] = (byte) 124;
            pbBuf[24] = (byte) (m_nConfigType-242);
            pbBuf[25] = (byte) m_ChannelNo;
        }
        if (124 == m_nConfigType) {
            pbBuf[16] = (byte) 124;
            pbBuf[24] = (byte) m_nParam;
            pbBuf[25] = (byte) m_ChannelNo;
        }
        if (125 == m_nConfigType) {
            pbBuf[16] = (byte) 125;
            pbBuf[24] = (byte) m_nParam;
            pbBuf[25] = (byte) m_ChannelNo;
        }
        if (134 == m_nConfigType) {
            pbBuf[24] = (byte) m_nParam;
        }
        // These checks are independent of each other, so only the bytes that belong to the given
        // type are set; all other bytes stay zero.
        if (190 == m_nConfigType || 34 == m_nConfigType) {
            pbBuf[17] = (byte) m_nParam;
        }
        if (39 == m_nConfigType) {
            pbBuf[24] = (byte) m_nParam;
        }
        if (30 == m_nConfigType) {
            pbBuf[18] = (byte) m_nParam;
        }
        if (0 == m_nConfigType || 131 == m_nConfigType) {
            pbBuf[24] = (byte) m_nParam;
        }
        return pbBuf;
    }

    @Override
    public boolean Deserialize(byte[] pbBuf) {
        return false;
    }
}
