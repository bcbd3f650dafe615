/*
 * Runs one time-range playback session on a logged-in device channel. searchRecord pages through
 * the device's record list, the span is narrowed to the records found, and a data connection is
 * opened whose packets reach onData. For video types onData strips each packet's 32-byte header
 * and feeds the player; for picture type 9 it writes the payload to the file opened by
 * startDownloadFile, which a background thread can call for each record in turn. m_playerState is
 * shared by every path: once it is Stop, onData, startDownloadFile and the download thread act no
 * further. seekPlay, stopPlayback and the picture methods take the monitor of this, which onData
 * holds while writing a packet, when they swap or close the player handle or output file.
 */
package com.mm.android.avnetsdk.module.playback;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_OUT_Seek;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.protocolstack.DownloadFilePauseRequest;
import com.mm.android.avnetsdk.protocolstack.DownloadFileSeekRequest;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.protocolstack.SearchRecordRequest;
import com.mm.android.avnetsdk.protocolstack.SearchRecordResponse;
import com.mm.android.avnetsdk.protocolstack.classstruct.DIRINFO2;
import com.mm.android.tplayer.Event;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayListener;
import com.mm.android.avplaysdk.PlayEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Network playback of one channel by time. The records found are reported first; then either the
 * span streams to a player (video), or, for record type 9, each record is a picture downloaded to
 * FilePath + start time + ".jpg".
 */
public class CPlayBack implements AV_HANDLE, IPlayListener, CDevice.IDataListener {
	/**
	 * Record type that switches the session from streaming to per-record picture download.
	 */
	private static final int PICTURE_RECORD = 9;
	/**
	 * A search reply this long may have more entries behind it, so searchRecord asks for the next
	 * page.
	 */
	private static final int SEARCH_MAX = 64;

	private CDevice m_device = null;
	private AV_IN_PlayBackByTime m_inParam = null;
	/**
	 * Filled by searchRecord in the order the device returns the entries; onDownPos reports
	 * positions in this list.
	 */
	private List<RecordFileInfo> m_lstRecordFile = new ArrayList<RecordFileInfo>();
	/**
	 * -1 means no data connection; stopPlayback closes the connection only when this is 0 or more.
	 */
	private int m_nConnectID = -1;
	private IPlayHandle m_hPlayHandle = null;
	private PlayerState m_playerState = PlayerState.Stop;
	/**
	 * Either the single span download of a video session or the picture currently being fetched.
	 */
	private CFileDownload m_download = null;
	private AV_Time m_startTime = null;
	private AV_Time m_endTime = null;
	/**
	 * Set when a media packet of 32 bytes or fewer arrives for the player; onPlayPosition then
	 * finishes at m_nLastFrameTime.
	 */
	private boolean m_bStreamEnd = false;
	/**
	 * Makes playBackFinish fire once; seekPlay clears it so the new position can finish again.
	 */
	private boolean m_bFinished = false;
	private boolean m_bDownLoadMode = false;
	/**
	 * Kept so that seekPlay can reopen audio on the fresh player stream.
	 */
	private boolean m_bAudioOpen = false;
	/**
	 * Bytes 16 to 19 of the last media packet, little-endian.
	 */
	private int m_nLastFrameTime = 0;
	/**
	 * While set, onData sends media packets to m_downStream instead of the player.
	 */
	private RecordFileInfo m_downFile = null;
	private FileOutputStream m_downStream = null;
	/**
	 * The auto-download thread waits on this between pictures; onData sets and notifies it when a
	 * picture ends.
	 */
	private Event m_downEvent = new Event(false);

	public boolean playBackByTime(AV_HANDLE hLoginID, AV_IN_PlayBackByTime refInParam, AV_OUT_PlayBackByTime refOutParam, CPlayBackFuncMdl funcMdl) {
		if (null == hLoginID || null == refInParam || null == refInParam.stuStartTime || null == refInParam.stuEndTime) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		m_device = (CDevice) hLoginID;
		m_inParam = refInParam;
		// Checked after m_device is stored, so the disconnect error is reported only for a
		// well-formed call.
		if (m_device.isDisConnect()) {
			CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
			return false;
		}
		if (!searchRecord()) {
			return false;
		}
		if (m_lstRecordFile.isEmpty()) {
			CManager.instance().setLastError(AVNetSDK.AV_NO_Record);
			return false;
		}
		// The span is narrowed to what the device holds, through timeMax and timeMin against the
		// first and last records; seekPlay and onPlayPosition measure from these two values.
		m_startTime = ProtocolDefine.timeMax(refInParam.stuStartTime, m_lstRecordFile.get(0).startTime);
		m_endTime = ProtocolDefine.timeMin(refInParam.stuEndTime, m_lstRecordFile.get(m_lstRecordFile.size() - 1).endTime);

		// Each failure from here on goes through stopPlayback or returns before anything else is
		// opened, so no connection is left behind.
		m_nConnectID = m_device.createDataConnect(refInParam.nChannelID);
		if (m_nConnectID < 0) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return false;
		}
		// Set to Playing before the listener is added, because onData drops every packet while the
		// state is Stop.
		m_playerState = PlayerState.Playing;
		m_device.getOperateData().addDataListener(m_device.getSubTcpSocket(m_nConnectID), this);

		if (PICTURE_RECORD != refInParam.nRecordType) {
			m_hPlayHandle = AVPlaySDK.openStream(null, 500, 0, false, null);
			if (null == m_hPlayHandle || !AVPlaySDK.play(m_hPlayHandle, refInParam.playView, this)) {
				stopPlayback();
				CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
				return false;
			}
			// One download covers the whole span: the location fields come from the first record,
			// but the times are the narrowed span, so later records are streamed by the same
			// request.
			RecordFileInfo spanInfo = new RecordFileInfo();
			RecordFileInfo first = m_lstRecordFile.get(0);
			spanInfo.nDriveNo = first.nDriveNo;
			spanInfo.nStartCluster = first.nStartCluster;
			spanInfo.HInt = first.HInt;
			spanInfo.RecType = first.RecType;
			spanInfo.startTime = m_startTime;
			spanInfo.endTime = m_endTime;
			m_download = newDownload(spanInfo);
			if (!m_download.startDownload(true)) {
				stopPlayback();
				CManager.instance().setLastError(AVNetSDK.AV_DEV_DISCONNECT);
				return false;
			}
		}

		// Listeners get a copy, so they can keep or change it without touching the session list;
		// only one of the two listeners is told, the player listener first.
		List<RecordFileInfo> lstRecord = new ArrayList<RecordFileInfo>(m_lstRecordFile);
		if (refInParam.playerEventListener != null) {
			refInParam.playerEventListener.onRecordInfo(refInParam.pUserParam, m_startTime, m_endTime, lstRecord);
		} else if (refInParam.downLoadListener != null) {
			refInParam.downLoadListener.onRecordInfo(refInParam.pUserParam, m_startTime, m_endTime, lstRecord);
		}
		// Auto-download runs after onRecordInfo, so the caller already has the list that onDownPos
		// positions refer to.
		if (PICTURE_RECORD == refInParam.nRecordType && (refInParam.bAutoDown || m_bDownLoadMode)) {
			startAutoDownload(m_bDownLoadMode);
		}
		return true;
	}

	/** Downloads every picture of the span, one after the other, then closes the session. */
	public boolean downLoadByTime(AV_HANDLE hLoginID, AV_IN_PlayBackByTime refInParam, AV_OUT_PlayBackByTime refOutParam, CPlayBackFuncMdl funcMdl) {
		m_bDownLoadMode = true;
		return playBackByTime(hLoginID, refInParam, refOutParam, funcMdl);
	}

	/**
	 * Runs on its own thread so playBackByTime returns at once; bStopAtEnd closes the session
	 * after the last picture, as downLoadByTime asks.
	 */
	private void startAutoDownload(final boolean bStopAtEnd) {
		new Thread("PlayBackDownload") {
			public void run() {
				// Iterates a snapshot so the list can be read elsewhere while pictures are
				// fetched.
				for (RecordFileInfo info : new ArrayList<RecordFileInfo>(m_lstRecordFile)) {
					if (PlayerState.Stop == m_playerState) {
						return;
					}
					// The monitor is held from reset through startDownloadFile until wait releases
					// it; onData must take the same monitor to notify, so a picture that ends
					// quickly cannot signal before the wait begins.
					synchronized (m_downEvent) {
						m_downEvent.resetEvent();
						if (startDownloadFile(info)) {
							try {
								// Waits up to twice the network wait time; on timeout the loop
								// moves on, and startDownloadFile stops the unfinished picture
								// first. A failed start skips the wait.
								m_downEvent.wait(2 * CManager.instance().getNetWorkParam().nWaitTime);
							} catch (InterruptedException e) {
								// An interrupt ends the thread without stopping the session, even
								// in download mode.
								return;
							}
						}
					}
				}
				if (bStopAtEnd) {
					stopPlayback();
				}
			}
		}.start();
	}

	/**
	 * Pages through the search: the first request has continue flag 0, later ones start at the
	 * previous page's last end time with flag 1. For example, 64 entries ending at 10:00 lead to a
	 * second request from 10:00; 20 entries there end the search with 84 records. Returns false
	 * only when a request times out.
	 */
	private boolean searchRecord() {
		AV_Time startTime = m_inParam.stuStartTime;
		int nContinue = 0;
		while (true) {
			SearchRecordRequest req = new SearchRecordRequest();
			req.setParam(startTime, m_inParam.stuEndTime, m_inParam.nChannelID, m_inParam.nRecordType, m_inParam.nSubType, nContinue, true, false);
			SearchRecordResponse rsp = new SearchRecordResponse();
			COperate op = new COperate();
			op.setSRPDU(req, rsp);
			if (0 != m_device.pushOperate(op, CManager.instance().getNetWorkParam().nWaitTime)) {
				CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
				return false;
			}
			// No result array means no further entries, which is not an error; an empty list is
			// rejected by the caller.
			if (null == rsp.m_searchResult) {
				return true;
			}
			for (DIRINFO2 dir : rsp.m_searchResult) {
				RecordFileInfo info = new RecordFileInfo();
				info.startTime = dir.stStartTime;
				info.endTime = dir.stEndTime;
				info.nDriveNo = (byte) dir.driveNo;
				info.nStartCluster = dir.startCluster;
				info.HInt = (byte) dir.nHint;
				info.RecType = (byte) dir.nRecordType;
				info.nFileSize = dir.nFileSize;
				m_lstRecordFile.add(info);
			}
			if (rsp.m_searchResult.length < SEARCH_MAX) {
				return true;
			}
			AV_Time lastEnd = rsp.m_searchResult[rsp.m_searchResult.length - 1].stEndTime;
			// A full page whose last end time is not later than its start would ask for the same
			// page again forever, so the search stops there.
			if (ProtocolDefine.timeCmp(lastEnd, startTime) <= 0) {
				return true;
			}
			startTime = lastEnd;
			nContinue = 1;
		}
	}

	/**
	 * Every download shares the session's data connection and the device's protocol version.
	 */
	private CFileDownload newDownload(RecordFileInfo info) {
		return new CFileDownload(m_device, 0, info, m_inParam.nChannelID, m_device.getDevInfo().protocol_version, m_nConnectID);
	}

	/**
	 * Returns the session's own list, not a copy.
	 */
	public List<RecordFileInfo> getPlayBackFileList() {
		return m_lstRecordFile;
	}

	public boolean pausePlayback(boolean bPause) {
		// The device is told first, without waiting for an answer, then the local player is paused
		// or resumed.
		DownloadFilePauseRequest req = new DownloadFilePauseRequest();
		req.setChannelID(m_inParam.nChannelID);
		req.setPause(bPause);
		req.mProtocalVer = m_device.getDevInfo().protocol_version;
		req.mConnectId = m_nConnectID;
		COperate op = new COperate();
		op.setSendPDU(req);
		m_device.pushOperate(op);
		boolean bRet = AVPlaySDK.pause(m_hPlayHandle, bPause);
		// A stopped session stays Stop; otherwise it becomes Pause only when a pause was asked and
		// the player accepted it.
		if (PlayerState.Stop != m_playerState) {
			m_playerState = bPause && bRet ? PlayerState.Pause : PlayerState.Playing;
		}
		return bRet;
	}

	/**
	 * Every seek type carries the absolute position; the device restarts the stream there. A picture
	 * session has no stream: its pictures are fetched one at a time (startDownloadFile), so a seek
	 * there only checks that the session is open.
	 */
	public int seekPlay(AV_IN_Seek refInParam, AV_OUT_Seek pOutParam) {
		// A picture session has no player handle, so the handle is required only for stream types.
		if (null == refInParam || null == refInParam.stuPlayPos || null == m_startTime || PlayerState.Stop == m_playerState
				|| (null == m_hPlayHandle && PICTURE_RECORD != m_inParam.nRecordType)) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return -1;
		}
		if (PICTURE_RECORD == m_inParam.nRecordType) {
			return 0;
		}
		DownloadFileSeekRequest req = new DownloadFileSeekRequest();
		req.m_nProtocolVersion = m_device.getDevInfo().protocol_version;
		req.m_nChannelID = m_inParam.nChannelID;
		req.m_nConnectID = m_nConnectID;
		// The device takes the offset from the span start in seconds, as getDifSeconds computes it
		// from the target and m_startTime.
		req.m_nOffsetTime = ProtocolDefine.getDifSeconds(refInParam.stuPlayPos, m_startTime);
		req.m_nOffsetByte = -1;
		COperate op = new COperate();
		op.setSendPDU(req);
		synchronized (this) {
			// A fresh player stream drops the frames buffered before the new position.
			AVPlaySDK.stop(m_hPlayHandle);
			AVPlaySDK.closeStream(m_hPlayHandle);
			m_hPlayHandle = AVPlaySDK.openStream(null, 500, 0, false, null);
			if (null == m_hPlayHandle || !AVPlaySDK.play(m_hPlayHandle, m_inParam.playView, this)) {
				return -1;
			}
			if (m_bAudioOpen) {
				AVPlaySDK.openAudio(m_hPlayHandle);
			}
			// Cleared so the end-of-stream packet and finish report from before the seek cannot
			// end playback at the new position.
			m_bStreamEnd = false;
			m_bFinished = false;
			// Sent only after the new player is running and while onData is locked out, so the
			// first packets from the new position reach the new stream.
			if (m_device.pushOperate(op) < 0) {
				return -1;
			}
		}
		// The device stream restarts on seek, so a paused session is resumed to keep the device
		// and player states matching.
		if (PlayerState.Pause == m_playerState) {
			pausePlayback(false);
		}
		return 0;
	}

	public void stopPlayback() {
		// Stop is set first, so onData and the download thread stop acting while the rest is torn
		// down.
		m_playerState = PlayerState.Stop;
		// A picture in progress is closed before the connection goes, so its file is closed rather
		// than left open.
		stopDownloadFile();
		if (m_download != null) {
			m_download.stopDownload();
			m_download = null;
		}
		if (m_nConnectID >= 0) {
			m_device.closeDataConnect(m_nConnectID);
			m_nConnectID = -1;
		}
		// The player is closed under the monitor onData holds, so no packet is being fed into the
		// handle while it closes.
		synchronized (this) {
			if (m_hPlayHandle != null) {
				AVPlaySDK.closeAudio(m_hPlayHandle);
				AVPlaySDK.stop(m_hPlayHandle);
				AVPlaySDK.closeStream(m_hPlayHandle);
				m_hPlayHandle = null;
			}
		}
	}

	public boolean openAudio() {
		// Without a player, as in a picture session, audio cannot open and the flag stays false.
		m_bAudioOpen = m_hPlayHandle != null ? AVPlaySDK.openAudio(m_hPlayHandle) : false;
		return m_bAudioOpen;
	}

	public boolean closeAudio() {
		// The flag is cleared even without a player, so a later seek does not reopen audio.
		m_bAudioOpen = false;
		return m_hPlayHandle != null ? AVPlaySDK.closeAudio(m_hPlayHandle) : false;
	}

	public boolean setPlaySpeed(int nMultiSpeed) {
		// The player-only calls below do nothing, or return false or -1, when there is no player
		// handle.
		return m_hPlayHandle == null ? false : AVPlaySDK.setPlaySpeed(m_hPlayHandle, nMultiSpeed);
	}

	public int getPlaySpeed() {
		return m_hPlayHandle == null ? -1 : AVPlaySDK.getPlaySpeed(m_hPlayHandle);
	}

	public void setPlayOneFrameMode(boolean byFrame) {
		if (m_hPlayHandle != null) {
			AVPlaySDK.setPlayOneFrameMode(m_hPlayHandle, byFrame);
		}
	}

	public void playOneFrame() {
		if (m_hPlayHandle != null) {
			AVPlaySDK.playOneFrame(m_hPlayHandle);
		}
	}

	public boolean startRecord(AV_IN_StartRecord inPara) {
		return m_hPlayHandle == null ? false : AVPlaySDK.startRecord(m_hPlayHandle, inPara.filePath);
	}

	public void stopRecord() {
		if (m_hPlayHandle != null) {
			AVPlaySDK.stopRecord(m_hPlayHandle);
		}
	}

	/** Fetches one picture record into FilePath + start time + ".jpg"; onDownPos tells when it is written. */
	public boolean startDownloadFile(RecordFileInfo recordFileInfo) {
		// A stopped session refuses downloads, which also ends the auto-download loop's work.
		if (null == recordFileInfo || PlayerState.Stop == m_playerState) {
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		// Only one picture is fetched at a time; a running one is stopped and its file closed.
		stopDownloadFile();
		// The file name is the path prefix followed by the record start time's text, so pictures
		// with the same start time overwrite each other.
		File file = new File(m_inParam.FilePath + recordFileInfo.startTime.toString() + ".jpg");
		file.getParentFile().mkdirs();
		// The stream, the record and the download are set together under the monitor onData holds,
		// so onData sees all three or none.
		synchronized (this) {
			try {
				m_downStream = new FileOutputStream(file);
			} catch (IOException e) {
				return false;
			}
			m_downFile = recordFileInfo;
			m_download = newDownload(recordFileInfo);
		}
		// The request is sent outside the monitor so that onData can take it as soon as data
		// arrives.
		return m_download.startDownload(false);
	}

	public boolean stopDownloadFile() {
		CFileDownload download;
		synchronized (this) {
			// Returns false when no picture is in progress, so a video session's span download is
			// left alone.
			if (null == m_downFile) {
				return false;
			}
			closeDownFile();
			download = m_download;
			m_download = null;
		}
		// The stop request is sent after the monitor is released, so onData is not blocked on
		// network I/O.
		return download.stopDownload();
	}

	private void closeDownFile() {
		try {
			m_downStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		m_downStream = null;
		m_downFile = null;
	}

	@Override
	public void onData(byte[] pkt, int nLen) {
		// Only media packets are used, and nothing is done once the session is stopped.
		if (CDevice.CMD_MEDIA_DATA != (pkt[0] & 0xff) || PlayerState.Stop == m_playerState) {
			return;
		}
		RecordFileInfo finished = null;
		synchronized (this) {
			if (m_downFile != null) {
				// Each packet starts with a 32-byte header; a packet with no payload past it marks
				// the end of the file or stream.
				if (nLen > 32) {
					try {
						m_downStream.write(pkt, 32, nLen - 32);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					// The finished record is marked and its file closed under the monitor, but
					// listeners are called after it is released.
					finished = m_downFile;
					finished.bDownloadFinished = true;
					closeDownFile();
					m_download = null;
				}
			} else if (m_hPlayHandle != null) {
				if (nLen > 32) {
					// The frame time sits little-endian in header bytes 16 to 19: bytes 10 00 00
					// 00 give 16.
					m_nLastFrameTime = (pkt[16] & 0xff) | ((pkt[17] & 0xff) << 8) | ((pkt[18] & 0xff) << 16) | ((pkt[19] & 0xff) << 24);
					AVPlaySDK.inputData(m_hPlayHandle, pkt, 32, nLen - 32);
				} else {
					m_bStreamEnd = true;
				}
			}
		}
		if (finished != null) {
			if (m_inParam.downLoadListener != null) {
				// Count and a 1-based index into the session list: the third of five records gives
				// onDownPos(5, 3).
				m_inParam.downLoadListener.onDownPos(m_lstRecordFile.size(), m_lstRecordFile.indexOf(finished) + 1);
			}
			// Wakes the auto-download thread, which is waiting on this monitor for the picture to
			// finish.
			synchronized (m_downEvent) {
				m_downEvent.setEvent();
				m_downEvent.notifyAll();
			}
		}
	}

	@Override
	public void onDisConnect() {
		// Only forwarded; the session itself is not stopped here.
		if (m_inParam.netWorkListener != null) {
			m_inParam.netWorkListener.onConnectStatus(this, false, m_device, m_inParam.pUserParam);
		}
	}

	/** For a stream the player reports the frame time (seconds) as the current position. */
	@Override
	public int onPlayPosition(IPlayHandle playHandle, int nTotalSize, int nPlayTime, int nCurPos) {
		// Position 0 is skipped, and nothing is reported once playback has finished.
		if (null == m_inParam.playerEventListener || m_bFinished || 0 == nCurPos) {
			return 0;
		}
		AV_PlayPosInfo playPos = new AV_PlayPosInfo();
		playPos.startTime = m_startTime;
		playPos.endTime = m_endTime;
		playPos.curTime = ProtocolDefine.getAV_Time(nCurPos);
		int nRet = m_inParam.playerEventListener.onPlayPos(this, playPos, m_inParam.pUserParam);
		// Playback ends when the position reaches the span end, or when the stream has ended and
		// the player has shown the last frame time received.
		if (nCurPos >= ProtocolDefine.getSeconds(m_endTime) || (m_bStreamEnd && nCurPos >= m_nLastFrameTime)) {
			m_bFinished = true;
			m_inParam.playerEventListener.playBackFinish(this);
		}
		return nRet;
	}

	@Override
	public int onLostFrame(IPlayHandle playHandle) {
		if (m_inParam.playerEventListener != null) {
			m_inParam.playerEventListener.onFrameLost(this);
		}
		return 0;
	}

	@Override
	public int onNotSupportStream(IPlayHandle playHandle) {
		if (m_inParam.playerEventListener != null) {
			m_inParam.playerEventListener.onNotSupportedEncode(this);
		}
		return 0;
	}

	@Override
	public int onPlayStatus(PlayEvent playEvent) {
		if (m_inParam.playerEventListener != null) {
			m_inParam.playerEventListener.onPlayEvent(this, playEvent);
		}
		return 0;
	}

	@Override
	public int onSolutionChanged(IPlayHandle playHandle, int nWidth, int nHeight) {
		if (m_inParam.playerEventListener != null) {
			m_inParam.playerEventListener.onResolutionChange(this, nWidth, nHeight);
		}
		return 0;
	}
}
