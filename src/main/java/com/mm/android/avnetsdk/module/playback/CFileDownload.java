/*
 * Starts and stops the download of one recorded file from a device. The constructor captures
 * channel, record info, protocol version and connection id. startDownload copies all of these into
 * a start request, while stopDownload sends only channel, version and connection id. Both push
 * their request without a response PDU, and report failure only when the push itself returns a
 * negative value.
 */
package com.mm.android.avnetsdk.module.playback;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.protocolstack.DownloadFileStartRequest;
import com.mm.android.avnetsdk.protocolstack.DownloadFileStopRequest;

public class CFileDownload {
	private int m_nChannelID = 0;
	private CDevice m_device = null;
	private RecordFileInfo m_recordInfo = null;
	private int mProtocalVer = 0;
	private int mConnectId = 0;
	
	public CFileDownload(CDevice device, int nInfoType, RecordFileInfo recordInfo, int nChannel, int nProtocalVer, int nConnectId) {
		m_nChannelID = nChannel;
		m_device = device;
		m_recordInfo = recordInfo;
		mProtocalVer = nProtocalVer;
		mConnectId = nConnectId;
	}

	public boolean startDownload(boolean byTime) {
		boolean result = true;
		
		DownloadFileStartRequest downloadReq = new DownloadFileStartRequest();
		downloadReq.m_nChannelID = m_nChannelID;
		downloadReq.m_recordInfo = m_recordInfo;
		downloadReq.mProtocalVer = mProtocalVer;
		downloadReq.mConnectId = mConnectId;
		if(byTime)
		{
			// By-time mode is signalled by setting this flag to 1; otherwise the request keeps its
			// default value.
			downloadReq.m_nDownloadByTime = 1;
		}
		COperate op = new COperate();
		op.setSendPDU(downloadReq);
		
		// No reply is awaited, so true means the request was queued, not that the device began
		// sending the file.
		if(m_device.pushOperate(op) < 0)
		{
			result = false;
		}
		
		return result;
	}

	public boolean stopDownload() {
		DownloadFileStopRequest downloadReq = new DownloadFileStopRequest();
		downloadReq.m_nChannelID = m_nChannelID;
		downloadReq.mProtocalVer = mProtocalVer;
		downloadReq.mConnectId = mConnectId;
		COperate op = new COperate();
		op.setSendPDU(downloadReq);
		
		int netRet = m_device.pushOperate(op);
		if(netRet < 0)
		{
			return false;
		}
		return true;
	}
}
