/*
 * Encodes the command that ends a playback download. Below version 6, it is a 32-byte header with
 * the one-based channel at byte 8. From version 6 up, a text body names the channel and connection
 * id, with the body length at byte 4.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

public class DownloadFileStopRequest implements IPDU {

    public int m_nChannelID;     //0 base
    public int mProtocalVer;
    public int mConnectId;

    public DownloadFileStopRequest() {
        m_nChannelID = 0;
        mProtocalVer = 0;
        mConnectId = 0;
    }

    @Override
    public byte[] Serialize() {
        byte[] pbBuf;
        if(mProtocalVer < 6) {
            pbBuf = new byte[32];
            pbBuf[0] = (byte)0xc9;
            // m_nChannelID is zero-based, so channel 0 goes out as 1.
            pbBuf[8] = (byte)(m_nChannelID+1);
        }else{
            String sUrl = String.format("TransactionID:0\r\nMethod:GetParameterNames\r\nParameterName:Dahua.Device.Network.PlayBack.Stop\r\nchannel:%d\r\nConnectionID:%d\r\n\r\n",
                    m_nChannelID+1, mConnectId);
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
