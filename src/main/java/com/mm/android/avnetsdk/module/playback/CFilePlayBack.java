/*
 * Plays a local recorded file through AVPlaySDK and relays player callbacks to the caller's
 * listener. playBackByFile opens the file, starts playback on the given view, and stores the input
 * and the player handle that later control calls use. stopPlayback stops and closes that handle
 * and clears it. The audio, speed and record calls check for a null handle. Pause, seek, stop and
 * the single-frame calls pass the handle as it is or read the stored input directly, so they
 * expect playBackByFile to have run first. Each player callback is turned into a listener call
 * that passes this object as the handle.
 */
package com.mm.android.avnetsdk.module.playback;

import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_OUT_Seek;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayListener;
import com.mm.android.avplaysdk.PlayEvent;

public class CFilePlayBack implements AV_HANDLE, IPlayListener {
	private AV_IN_PlayBackByFile m_playbackParam = null;
	/**
	 * Set to Playing on a successful start, to Pause or Playing by pausePlayback, and to Stop by
	 * stopPlayback.
	 */
	private PlayerState m_playerState = PlayerState.Stop;
	private IPlayHandle m_hPlayHandle = null;

	public boolean playBackByFile(AV_IN_PlayBackByFile refInParam, AV_OUT_PlayBackByFile refOutParam) {
		boolean result = false;
		
		if(refInParam != null && refInParam.FilePath != null && refInParam.playView != null)
		{
			// The input is stored before the file is opened so callbacks can reach its listener;
			// it stays stored even if opening or playing fails.
			m_playbackParam = refInParam;
			m_hPlayHandle = AVPlaySDK.openFile(refInParam.FilePath, false);
			if (m_hPlayHandle != null) {
				boolean bRetValue = AVPlaySDK.play(m_hPlayHandle, m_playbackParam.playView, this);

				// If play fails, the opened file is closed and the handle is cleared, so the
				// handle-checked methods return false.
				if (!bRetValue) {
					AVPlaySDK.closeFile(m_hPlayHandle);
					m_hPlayHandle = null;
				} else {
					m_playerState = PlayerState.Playing;
					result = true;
				}
			}
		}
		
		return result;
	}

	public boolean pausePlayback(boolean bPause) {		
		boolean pause = AVPlaySDK.pause(m_hPlayHandle, bPause);
		synchronized (m_playerState) {
			// Any call other than a successful pause, including a failed pause, sets the state to
			// Playing.
			if (bPause && pause) {
				m_playerState = PlayerState.Pause;
			} else {
				m_playerState = PlayerState.Playing;
			}
		}
		return pause;
	}

	public int seekPlay(AV_IN_Seek refInParam, AV_OUT_Seek pOutParam) {
		// Playback is paused while the position moves and resumed afterwards, even if the seek
		// failed. The result is 0 on success and -1 on failure; pOutParam is not written.
		this.pausePlayback(true);
		
		AV_Time seekTime = refInParam.stuPlayPos;
		// The AV_Time target is converted to seconds and then cast to int for the player.
		long time = ProtocolDefine.getSeconds(seekTime);
		boolean seek = AVPlaySDK.setPlayPos(m_hPlayHandle, (int)time);
		this.pausePlayback(false);
		
		return !seek ? -1 : 0;
	}

	public void stopPlayback() {
		synchronized (m_playerState) {
			AVPlaySDK.stop(m_hPlayHandle);
			AVPlaySDK.closeFile(m_hPlayHandle);
			// Clearing the handle makes the audio, speed and record calls return false or do
			// nothing until the next playBackByFile.
			m_hPlayHandle = null;
			m_playerState = PlayerState.Stop;
		}
	}
	
	public boolean openAudio(){
		return m_hPlayHandle != null ? AVPlaySDK.openAudio(m_hPlayHandle) : false;
	}
	
	public boolean closeAudio(){
		return m_hPlayHandle != null ? AVPlaySDK.closeAudio(m_hPlayHandle) : false;
	}

	public boolean setPlaySpeed(int nMultiSpeed){
		return m_hPlayHandle == null ? false : AVPlaySDK.setPlaySpeed(m_hPlayHandle, nMultiSpeed);
	}
	
	public int getPlaySpeed(){
		// -1 signals that no file is open.
		return m_hPlayHandle == null ? -1 : AVPlaySDK.getPlaySpeed(m_hPlayHandle);
	}
	
	public void setPlayOneFrameMode(boolean byFrame){
		// The guard checks the stored view, not the handle, and m_playbackParam is only set after
		// playBackByFile has been called.
		if (m_playbackParam.playView != null) {
			AVPlaySDK.setPlayOneFrameMode(m_hPlayHandle, byFrame);
		}
	}

	public void playOneFrame(){
		if (m_playbackParam.playView != null) {
			AVPlaySDK.playOneFrame(m_hPlayHandle);
		}
	}

	@Override
	public int onSolutionChanged(IPlayHandle hPlayHandle, int nWidth, int nHeight) {
		if (m_playbackParam != null && m_playbackParam.playerEventListener != null) {
			m_playbackParam.playerEventListener.onResolutionChange(this, nWidth, nHeight);
		}
		
		return 0;
	}

	@Override
	public int onPlayPosition(IPlayHandle hPlayHandle, int nStartTime, int nEndTime, int nCurTime) {
		// positions are not reported while the start time is 0
		if (nStartTime != 0) {
			// Player times are converted to AV_Time through ProtocolDefine before they are
			// reported.
			AV_Time startTime = ProtocolDefine.getAV_Time(nStartTime);
			AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
			AV_Time endTime = ProtocolDefine.getAV_Time(nEndTime);
			
			AV_PlayPosInfo playPos = new AV_PlayPosInfo();
			playPos.startTime = startTime;
			playPos.curTime = curTime;
			playPos.endTime = endTime;

			// The listener's onPlayPos result is returned to the player. When the current time
			// equals the end time, playBackFinish is also sent after that last position report.
			if (m_playbackParam.playerEventListener != null) {
				int onPlayPos = m_playbackParam.playerEventListener.onPlayPos(this, playPos, null);
				
				// 播放结束
				if (nCurTime == nEndTime) {
					m_playbackParam.playerEventListener.playBackFinish(this);
				}
				
				return onPlayPos;
			}
		}

		return 0;
	}

	@Override
	public int onLostFrame(IPlayHandle hPlayHandle) {
		if (m_playbackParam != null && m_playbackParam.playerEventListener != null) {
			m_playbackParam.playerEventListener.onFrameLost(this);
		}
		
		return 0;
	}

	@Override
	public int onNotSupportStream(IPlayHandle hPlayHandle) {
		if (m_playbackParam != null && m_playbackParam.playerEventListener != null) {
			m_playbackParam.playerEventListener.onNotSupportedEncode(this);
		}
		return 0;
	}
	
	/**
	 * 开始录像
	 *  @param [in]inPara  录像文件保存路径
	 */
	public boolean startRecord(AV_IN_StartRecord inPara) {
		// Returns false when no file is open; otherwise the player writes the stream to
		// inPara.filePath.
		return m_hPlayHandle == null ? false : AVPlaySDK.startRecord(m_hPlayHandle, inPara.filePath);
	}
	/* 
	 * 停止录像
	 */
	public void stopRecord() {
		if ( m_hPlayHandle != null ) {
			AVPlaySDK.stopRecord(m_hPlayHandle);
		}
	}
	
	@Override
	public int onPlayStatus(PlayEvent playEvent) {
		if (m_playbackParam != null && m_playbackParam.playerEventListener != null) {
			m_playbackParam.playerEventListener.onPlayEvent(this, playEvent);
		}
		return 0;
	}
}
