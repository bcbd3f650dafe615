/*
 * Encodes a pause or resume command for a playback download. Protocol versions below 6 use a bare
 * 32-byte header. From version 6 up, the header carries the body length at byte 4 and is followed
 * by a text body of "Key:value" lines ending with a blank line. Both forms send the channel
 * one-based and the pause flag inverted.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

public class DownloadFilePauseRequest implements IPDU {

    public int         m_nChannelID;     //0 base
    public boolean     m_bPause;
    public int mProtocalVer;
    public int mConnectId;

    public DownloadFilePauseRequest() {
        m_nChannelID = 0;
        m_bPause=false;
        mProtocalVer = 0;
        mConnectId = 0;
    }

    public void setChannelID(int nChannelID) {
        m_nChannelID = nChannelID;
    }

    public void setPause(boolean bPause) {
        m_bPause = bPause;
    }

    @Override
    public byte[] Serialize() {
        byte[] pbBuf;
        if(mProtocalVer < 6) {
            pbBuf = new byte[32];
            pbBuf[0] = (byte) 0xcc;
            // Pause goes out as 0 and resume as 1; the text form uses the same mapping.
            pbBuf[1] = (byte)(m_bPause ? 0 : 1);
            // m_nChannelID is zero-based, so channel 0 is sent as 1.
            pbBuf[8] = (byte)(m_nChannelID+1);
        }else{
            String sUrl = String.format("TransactionID:0\r\nMethod:GetParameterNames\r\nParameterName:Dahua.Device.Network.PlayBack.Pause\r\nchannel:%d\r\nConnectionID:%d\r\nPause:%d\r\n\r\n",
                    m_nChannelID+1, mConnectId, m_bPause ? 0 : 1);
            int nTotalLen = 32+sUrl.length();
            pbBuf = new byte[nTotalLen];
            pbBuf[0] = (byte) 0xf4;
            System.arraycopy(sUrl.getBytes(), 0, pbBuf,32,sUrl.length());
            ExtByte.DWORD(pbBuf, 4, sUrl.length());
        }

        return pbBuf;
    }

    @Override
    public boolean Deserialize(byte[] pbBuf) {
        return false;
    }
}
