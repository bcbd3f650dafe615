/*
 * Encodes the request that writes channel names, in one of two layouts chosen by mType. Type 1
 * joins the names with "&&" into a UTF-8 body after a 32-byte header whose bytes 4..7 carry the
 * body length. Any other type fills a fixed 544-byte buffer with up to sixteen 32-byte name slots.
 * Both layouts put the same command byte at offset 0 and the text "config" at byte 8. Deserialize
 * returns false, so the class only encodes.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;

public class ChannelNameSetRequest implements IPDU {

    public String[] mChannelNames;

    /**
     * 1 selects the "&&"-joined layout; any other value selects the fixed-slot layout.
     */
    public int mType = 0;

    public ChannelNameSetRequest(String[] editNames, int type) {
        mChannelNames = editNames;
        mType = type;
    }

    @Override
    public byte[] Serialize() {
        if (1 == mType) {
            if (mChannelNames == null || mChannelNames.length <= 0) {
                return null;
            }
            // The separator goes only between names, so {"A","B","C"} becomes "A&&B&&C" with no
            // trailing "&&".
            StringBuffer sbTemp = new StringBuffer();
            int len = mChannelNames.length;
            for (int i = 0; i < len; ++i) {
                sbTemp.append(mChannelNames[i]);
                if (i != len - 1) {
                    sbTemp.append("&&");
                }
            }
            byte[] pCalString = null;
            try {
                pCalString = sbTemp.toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (pCalString == null) {
                return null;
            }
            // Example: names {"A","B"} give the 4-byte body "A&&B", so the buffer is 36 bytes and
            // 4 is written at offset 4.
            int nRealTotalLen = 32 + pCalString.length;
            byte[] pbBuf = new byte[nRealTotalLen];
            pbBuf[0] = (byte) 0xc6;
            ExtByte.DWORD(pbBuf, 4, pCalString.length);
            try {
                byte[] temp = "config".getBytes("utf-8");
                System.arraycopy(temp, 0, pbBuf, 8, temp.length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
            System.arraycopy(pCalString, 0, pbBuf, 32, pCalString.length);
            return pbBuf;
        } else {
            final int LENGTH = 544;
            byte[] pbBuf = new byte[LENGTH];
            pbBuf[0] = (byte) 0xc6;
            try {
                String sConfig = "config";
                int no = 0;
                // (544 - 32) / 32 = 16 slots, so any names after the sixteenth are not sent.
                int len = Math.min(mChannelNames.length, (LENGTH - 32) / 32);
                for (int i = 0; i < len; ++i) {
                    int length1 = sConfig.getBytes("utf-8").length;
                    byte[] temp = sConfig.getBytes("utf-8");
                    System.arraycopy(temp, 0, pbBuf, 8, length1);
                    byte[] name = mChannelNames[i].getBytes("utf-8");
                    // A name longer than 32 UTF-8 bytes is cut at byte 32; a shorter name leaves
                    // the rest of its slot zero.
                    int length2 = Math.min(name.length, 32);
                    // Slot i starts at 32 + i * 32, the same offsets that ChannelNameGetResponse
                    // reads in its fixed layout.
                    System.arraycopy(name, 0, pbBuf, 32 + no * 32, length2);
                    no++;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
            return pbBuf;
        }
    }

    @Override
    public boolean Deserialize(byte[] pbBuf) {
        return false;
    }
}
