/*
 * Encodes a seek within a playback download. Below protocol version 6, a 32-byte header holds the
 * one-based channel at byte 8, the time offset as a DWORD at 9 and the byte offset at 16. From
 * version 6 up, a text body names the offset type and one length value, with the body length at
 * byte 4.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

public class DownloadFileSeekRequest implements IPDU {

    public int m_nProtocolVersion;
    public int m_nOffsetTime;
    public int m_nOffsetByte;
    public int m_nChannelID;     //0 base
    public int m_nConnectID;

    public DownloadFileSeekRequest() {
        m_nProtocolVersion = 0;
        m_nOffsetTime = 0;
        m_nOffsetByte = 0;
        m_nChannelID = 0;
        m_nConnectID = 0;
    }

    @Override
    public byte[] Serialize() {
        byte[] pbBuf;
        if(m_nProtocolVersion < 6) {
            pbBuf = new byte[32];
            pbBuf[0] = ((byte)0xca);
            pbBuf[8] = ((byte)(m_nChannelID + 1));
            // A DWORD at 9 covers bytes 9..12, so it ends before the byte offset written at 16.
            ExtByte.DWORD(pbBuf, 9, m_nOffsetTime);
            ExtByte.DWORD(pbBuf, 16, m_nOffsetByte);
        }else{
            // a byte offset of -1 means seek by time
            int nOffsetType = m_nOffsetByte == -1 ? 1 : 0;
            // Example: m_nOffsetByte = -1 and m_nOffsetTime = 90 give OffsetType:1 and Length:90,
            // while m_nOffsetByte = 4096 gives OffsetType:0 and Length:4096.
            int nLength = nOffsetType == 0 ? m_nOffsetByte : m_nOffsetTime;
            String sUrl = String.format("TransactionID:0\r\nMethod:GetParameterNames\r\nParameterName:Dahua.Device.Network.PlayBack.Offset\r\nchannel:%d\r\nConnectionID:%d\r\nOffsetType:%d\r\nLength:%d\r\n\r\n",
                    m_nChannelID+1, m_nConnectID, nOffsetType, nLength);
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
