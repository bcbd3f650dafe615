/*
 * Encodes the request that starts downloading one recorded file described by m_recordInfo; that
 * field must be set before Serialize, because every value is read from it. Below version 6, a
 * 32-byte header packs the start time, drive, start cluster, type flag, hint, frame-rate cut,
 * by-time flag and a packed end time. From version 6 up, the values go into a text body whose
 * length is written at byte 4.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.utilty.ExtByte;

public class DownloadFileStartRequest implements IPDU {

    public  int         m_nChannelID ;      //0 base
    public  byte        m_byteCutFrameRate ;
    public  int         m_nDownloadByTime;
    public  RecordFileInfo m_recordInfo ;
    public int mProtocalVer;
    public int mConnectId;

    public DownloadFileStartRequest() {
        m_nChannelID = 0;
        m_byteCutFrameRate = 0;
        m_nDownloadByTime = 0;
        m_recordInfo = null;
        mProtocalVer = 0;
        mConnectId = 0;
    }

    @Override
    public byte[] Serialize() {
        byte[] pbBuf;
        if(mProtocalVer < 6) {
            pbBuf = new byte[32];
            pbBuf[0] = (byte) 0xc2;
            // The channel is zero-based in the field and one-based on the wire.
            pbBuf[8] = (byte)(m_nChannelID + 1);
            // The year takes two bytes (9..10), so the month starts at 11.
            ExtByte.SHORT(pbBuf, 9, m_recordInfo.startTime.nYear);
            pbBuf[11] = (byte)m_recordInfo.startTime.nMonth;
            pbBuf[12] = (byte)m_recordInfo.startTime.nDay;
            pbBuf[13] = (byte)m_recordInfo.startTime.nHour;
            pbBuf[14] = (byte)m_recordInfo.startTime.nMinute;
            pbBuf[15] = (byte)m_recordInfo.startTime.nSecond;
            pbBuf[16] = m_recordInfo.nDriveNo;
            // The DWORD at 17 fills bytes 17..20, just before the type flag at 21.
            ExtByte.DWORD(pbBuf, 17, m_recordInfo.nStartCluster);
            // Only record type 4 is flagged as 1; every other type sends 0, in both forms.
            pbBuf[21] = (byte)(m_recordInfo.RecType == 4 ? 1 : 0);
            pbBuf[22] = m_recordInfo.HInt; //Hint
            pbBuf[24] = m_byteCutFrameRate; //CutFramRate
            pbBuf[27] = (byte)m_nDownloadByTime; //DownloadByTime
            // NativeProtocolHelper packs the six end-time fields into four bytes, which fill the
            // last header bytes 28..31.
            byte[] endTime = new byte[4];
            NativeProtocolHelper.getDHTIMEBuffer(endTime, m_recordInfo.endTime.nYear,
                    m_recordInfo.endTime.nMonth,
                    m_recordInfo.endTime.nDay,
                    m_recordInfo.endTime.nHour,
                    m_recordInfo.endTime.nMinute,
                    m_recordInfo.endTime.nSecond);
            System.arraycopy(endTime, 0, pbBuf,28, 4);
        }else{
            // Start and end times are each sent as year&month&day&hour&minute&second, followed by
            // the drive, cluster, hint, type flag and by-time flag.
            String sUrl = String.format("TransactionID:0\r\nMethod:GetParameterNames\r\nParameterName:Dahua.Device.Network.PlayBack.download\r\nchannel:%d\r\nConnectionID:%d\r\nStartTime:%d&%d&%d&%d&%d&%d\r\nEndTime:%d&%d&%d&%d&%d&%d\r\nDriveNo:%d\r\nClusterNo:%d\r\nHint:%d\r\nType:%d\r\nIsTime:%d\r\n\r\n",
                    m_nChannelID+1, mConnectId,
                    m_recordInfo.startTime.nYear,m_recordInfo.startTime.nMonth,m_recordInfo.startTime.nDay,m_recordInfo.startTime.nHour,m_recordInfo.startTime.nMinute,m_recordInfo.startTime.nSecond,
                    m_recordInfo.endTime.nYear,m_recordInfo.endTime.nMonth,m_recordInfo.endTime.nDay,m_recordInfo.endTime.nHour,m_recordInfo.endTime.nMinute,m_recordInfo.endTime.nSecond,
                    m_recordInfo.nDriveNo, m_recordInfo.nStartCluster, m_recordInfo.HInt, m_recordInfo.RecType == 4 ? 1 : 0, m_nDownloadByTime);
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
