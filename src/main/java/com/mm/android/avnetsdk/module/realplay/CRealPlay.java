/*
 * Runs one live view of a device channel. startRealPlay opens a data connection for the channel
 * and starts a player stream on the caller's view. It then registers for that connection's
 * packets, sends a start request and waits for the device's answer. onData strips each media
 * packet's 32-byte header and feeds the rest to the player while the state is Playing.
 * stopRealPlay undoes these steps, and every failed start after the connection opens uses it for
 * cleanup. Player and disconnect callbacks go to the listeners in the input, with this object as
 * the handle.
 */
package com.mm.android.avnetsdk.module.realplay;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.module.playback.PlayerState;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_RealPlay;
import com.mm.android.avnetsdk.protocolstack.ConfigSetResponse;
import com.mm.android.avnetsdk.protocolstack.RealPlayRequest;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayListener;
import com.mm.android.avplaysdk.PlayEvent;

/**
 * One live stream of a channel. The device sends it on a data connection of its own; the frames
 * go to a player stream shown in the caller's view.
 */
public class CRealPlay implements AV_HANDLE, IPlayListener, CDevice.IDataListener {
	private CDevice m_device = null;
	private AV_IN_RealPlay m_inParam = null;
	/**
	 * -1 means no data connection is open; stopRealPlay resets it, so a second stop does not close
	 * the connection again.
	 */
	private int m_nConnectID = -1;
	private IPlayHandle m_hPlayHandle = null;
	/**
	 * Playing from a successful player start until stopRealPlay; it decides whether onData feeds
	 * the player and whether stop sends a stop request.
	 */
	private PlayerState m_playerState = PlayerState.Stop;

	public CRealPlay(CDevice device) {
		m_device = device;
	}

	public boolean startRealPlay(AV_IN_RealPlay inParam, AV_OUT_RealPlay outParam) {
		m_inParam = inParam;
		m_nConnectID = m_device.createDataConnect(inParam.nChannelID);
		// A negative id means no connection; nothing else is open yet, so the error is set without
		// cleanup.
		if (m_nConnectID < 0) {
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return false;
		}
		m_hPlayHandle = AVPlaySDK.openStream(null, 500, 0, false, null);
		if (null == m_hPlayHandle || !AVPlaySDK.play(m_hPlayHandle, inParam.playView, this)) {
			// The state is still Stop here, so stopRealPlay sends no stop request and only closes
			// the connection and any opened stream.
			stopRealPlay();
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		// Set before registering, so packets that arrive right after registration pass onData's
		// state check.
		m_playerState = PlayerState.Playing;
		m_device.getOperateData().addDataListener(m_device.getSubTcpSocket(m_nConnectID), this);

		RealPlayRequest req = new RealPlayRequest();
		req.m_bStart = true;
		req.m_nChannelID = inParam.nChannelID;
		// A device without sub-stream support is always asked for stream 0, whatever nSubType
		// holds.
		req.m_nSubType = m_device.isSupportSub() ? inParam.nSubType : 0;
		req.mProtocalVer = m_device.getDevInfo().protocol_version;
		req.mConnectId = m_nConnectID;
		ConfigSetResponse rsp = new ConfigSetResponse();
		COperate op = new COperate();
		op.setSRPDU(req, rsp);
		// Any nonzero result from the waiting push is reported as a timeout; the state is Playing
		// now, so the cleanup also sends a stop request.
		if (0 != m_device.pushOperate(op, CManager.instance().getNetWorkParam().nWaitTime)) {
			stopRealPlay();
			CManager.instance().setLastError(AVNetSDK.AV_NET_WAIT_TIMEOUT);
			return false;
		}
		if (rsp.nResultCode != 0) {
			stopRealPlay();
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
		return true;
	}

	public void stopRealPlay() {
		// Cleared first so that onData stops feeding the player before anything is closed.
		boolean bPlaying = PlayerState.Stop != m_playerState;
		m_playerState = PlayerState.Stop;
		if (bPlaying) {
			RealPlayRequest req = new RealPlayRequest();
			req.m_bStart = false;
			req.m_nChannelID = m_inParam.nChannelID;
			req.mProtocalVer = m_device.getDevInfo().protocol_version;
			req.mConnectId = m_nConnectID;
			COperate op = new COperate();
			// Send-only: no reply PDU is attached, and the push does not wait.
			op.setSendPDU(req);
			m_device.pushOperate(op);
		}
		if (m_nConnectID >= 0) {
			m_device.closeDataConnect(m_nConnectID);
			m_nConnectID = -1;
		}
		// Same monitor as onData, so a packet already being fed finishes before the handle is
		// stopped and closed.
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
		return m_hPlayHandle != null ? AVPlaySDK.openAudio(m_hPlayHandle) : false;
	}

	public boolean closeAudio() {
		return m_hPlayHandle != null ? AVPlaySDK.closeAudio(m_hPlayHandle) : false;
	}

	public boolean startRecord(AV_IN_StartRecord inPara) {
		return m_hPlayHandle == null ? false : AVPlaySDK.startRecord(m_hPlayHandle, inPara.filePath);
	}

	public void stopRecord() {
		if (m_hPlayHandle != null) {
			AVPlaySDK.stopRecord(m_hPlayHandle);
		}
	}

	public boolean snapPicture(String strFileName, int nQuality) {
		return m_hPlayHandle == null ? false : AVPlaySDK.snapPicture(m_hPlayHandle, strFileName, nQuality);
	}

	@Override
	public synchronized void onData(byte[] pkt, int nLen) {
		// Example: a media packet with nLen 1056 gives the player 1024 bytes starting at offset
		// 32; packets of 32 bytes or fewer are ignored.
		if (PlayerState.Playing == m_playerState && CDevice.CMD_MEDIA_DATA == (pkt[0] & 0xff) && nLen > 32) {
			AVPlaySDK.inputData(m_hPlayHandle, pkt, 32, nLen - 32);
		}
	}

	@Override
	public void onDisConnect() {
		if (m_inParam != null && m_inParam.netWorkListener != null) {
			m_inParam.netWorkListener.onConnectStatus(this, false, m_device, null);
		}
	}

	@Override
	public int onPlayPosition(IPlayHandle playHandle, int nTotalSize, int nPlayTime, int nCurPos) {
		return 0;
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
