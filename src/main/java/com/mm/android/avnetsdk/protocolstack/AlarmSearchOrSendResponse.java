/*
 * Parses a reply made of a 32-byte header and a body. When byte 8 is 5, the body is read as
 * trigger modes into mAlarmTrriger, capped at mAlarmOutChannelCount, which must be set before
 * parsing; if it is left at 0, no modes are copied. Otherwise the whole body becomes alarm states
 * in mAlarmInfo, and byte 12 tells whether trigger modes are supported. Each call fills only one
 * of the two results.
 */
package com.mm.android.avnetsdk.protocolstack;

public class AlarmSearchOrSendResponse implements IPDU {

    public static class AlarmInfo {
        public int count;
        public byte[] state;
        public boolean bSupportTriggerMode;
    }

    public static class AlarmTrriger {
        public byte[] trriger_mode;
        public int channel_count;
    }

    public int mAlarmOutChannelCount = 0;
    public AlarmInfo mAlarmInfo = null;
    public AlarmTrriger mAlarmTrriger = null;

    @Override
    public byte[] Serialize() {
        return null;
    }

    @Override
    public boolean Deserialize(byte[] pbBuf) {
        // A null reply or one shorter than the header gives false and fills nothing.
        if (pbBuf == null || pbBuf.length < 32) {
            return false;
        }
        int nLen = pbBuf.length - 32;
        if (pbBuf[8] == 5) {
            // Trigger modes: one byte per alarm output, as many as the caller expects.
            int nCount = nLen < mAlarmOutChannelCount ? nLen : mAlarmOutChannelCount;
            mAlarmTrriger = new AlarmTrriger();
            mAlarmTrriger.trriger_mode = new byte[nCount];
            System.arraycopy(pbBuf, 32, mAlarmTrriger.trriger_mode, 0, nCount);
            mAlarmTrriger.channel_count = nCount;
        } else {
            mAlarmInfo = new AlarmInfo();
            mAlarmInfo.count = nLen;
            mAlarmInfo.state = new byte[nLen];
            System.arraycopy(pbBuf, 32, mAlarmInfo.state, 0, nLen);
            // Only the value 1 at offset 12 counts as support.
            mAlarmInfo.bSupportTriggerMode = pbBuf[12] == 1;
        }
        return true;
    }
}
