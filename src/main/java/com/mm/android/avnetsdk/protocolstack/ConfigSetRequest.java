/*
 * Encodes a request that writes one configuration block: a 32-byte header followed by mBufLen
 * bytes copied from mBuf. The header holds the command byte at 0, the block length as a DWORD at 4
 * and "config" at 8. The type and its parameters go into bytes 16..25, laid out much as in
 * ConfigGetRequest. Deserialize returns false.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;

public class ConfigSetRequest implements IPDU {

    public int mConfigType;

    public byte[] mBuf;

    public int mBufLen;

    public int mParam;

    public int	m_ChannelNo;       //ch

    public ConfigSetRequest() {
        m_ChannelNo = 0;
    }

    /**
     * The channel argument is stored in mParam, not m_ChannelNo, so m_ChannelNo stays 0 unless it
     * is set afterwards.
     */
    public ConfigSetRequest(int configType, int channel, byte[] buf, int max_len) {
        mConfigType = configType;
        mParam = channel;
        mBuf = buf;
        mBufLen = max_len;
    }

    @Override
    public byte[] Serialize() {
        // mBufLen sets both the buffer size and how many bytes are copied from mBuf, so mBuf must
        // hold at least mBufLen bytes.
        byte[] pbBuf = new byte[32 + mBufLen];
        pbBuf[0] = (byte)0xc1;
        try {
            String sConfig = "config";
            int length = sConfig.getBytes("utf-8").length;
            byte[] temp = sConfig.getBytes("utf-8");
            System.arraycopy(temp, 0, pbBuf, 8, length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Type 10 only switches the command byte, and byte 16 stays zero.
        if (10 == mConfigType) {
            pbBuf[0] = (byte)0xc6;
        } else if (mConfigType > 242 && mConfigType < 263) {
            pbBuf[16] = (byte) 124;
            pbBuf[24] = (byte) (mConfigType-242);
            pbBuf[25] = (byte) (mParam & 0xff);
        } else if (mConfigType == 124) {
            pbBuf[16] = (byte) 124;
            pbBuf[24] = (byte) mParam;
            pbBuf[25] = (byte) m_ChannelNo;
        } else if (mConfigType == 125) {
            pbBuf[16] = (byte) 125;
            pbBuf[24] = (byte) mParam;
            pbBuf[25] = (byte) m_ChannelNo;
        } else if (134 == mConfigType) {
            pbBuf[16] = (byte) mConfigType;
            pbBuf[24] = (byte) mParam;
        } else {
            pbBuf[16] = (byte) mConfigType;
        }

        // These checks run after the chain above, so for type 34 both byte 16 (set by the final
        // else) and byte 17 are filled.
        if (190 == mConfigType || 34 == mConfigType) {
            pbBuf[17] = (byte) mParam;
        }
        if (39 == mConfigType) {
            pbBuf[24] = (byte) mParam;
        }
        if (30 == mConfigType) {
            pbBuf[18] = (byte) mParam;
        }
        if (0 == mConfigType || 131 == mConfigType) {
            pbBuf[24] = (byte) mParam;
        }

        ExtByte.DWORD(pbBuf, 4, mBufLen);
        System.arraycopy(mBuf, 0, pbBuf, 32, mBufLen);
        return pbBuf;
    }

    @Override
    public boolean Deserialize(byte[] pbBuf) {
        return false;
    }

}
