/*
 * Runs a two-way audio session with one device. startTalk asks the device to start talking, opens
 * the data flow, starts microphone recording and registers itself with the device's operate data.
 * Each buffer the recorder captures arrives in onVoiceData and is sent as a PDU. Incoming audio
 * arrives in onData and goes either to the caller's dataListener or, when there is none, into a
 * local AVPlaySDK stream that plays it. m_playerState gates onData and lets stopTalk return early
 * once stopped. m_inParam, set by startTalk, is read by the data callbacks and the stop path, so
 * startTalk must run first.
 */
package com.mm.android.avnetsdk.module.talk;

import com.mm.android.audiorecord.IVoiceIntercomListener;
import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.CManager;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.module.playback.PlayerState;
import com.mm.android.avnetsdk.operate.COperate;
import com.mm.android.avnetsdk.operate.OpType;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_OUT_Talk;
import com.mm.android.avnetsdk.protocolstack.AudioTalkDataRequest;
import com.mm.android.avnetsdk.protocolstack.AudioTalkDataSend;
import com.mm.android.avnetsdk.protocolstack.AudioTalkRequest;
import com.mm.android.avnetsdk.protocolstack.AudioTalkResponse;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.AVPlaySDK.AUDIO_ENC_TYPE;
import com.mm.android.avplaysdk.AVPlaySDK.BIT_PERSAMPLE;
import com.mm.android.avplaysdk.AVPlaySDK.CHANNEL;
import com.mm.android.avplaysdk.AVPlaySDK.SAMPLE_PERSEC;
import com.mm.android.avplaysdk.IPlayHandle;
import com.mm.android.avplaysdk.IPlayListener;
import com.mm.android.avplaysdk.PlayEvent;

public class CTalk implements AV_HANDLE,IVoiceIntercomListener,IPlayListener {

	/**
	 * The device that carries every talk PDU; set once in the constructor.
	 */
	private CDevice 	m_device 		= null;
	private AV_IN_Talk m_inParam 			= null;
	/**
	 * Opened only when the caller supplied no dataListener, and stays null otherwise.
	 */
	private IPlayHandle m_hPlayHandle 	= null;
	/**
	 * Stays Stop until every step of startTalk has succeeded.
	 */
	private PlayerState m_playerState 	= PlayerState.Stop;
	
	public CTalk(CDevice device)
	{
		m_device = device;
	}
		
	/**
	 * Order matters: the talk request must be accepted before the data flow is opened, recording
	 * starts, and receiving is hooked up. Any failure returns false. Steps already started are not
	 * undone here, except when the local player fails after recording has started.
	 */
	public boolean startTalk(AV_IN_Talk inParam, AV_OUT_Talk outParam)
	{
		// Stored first because the failure cleanup in sendTalkStop reads the channel and encoding
		// from it.
		m_inParam = inParam;
		//先开启对讲
		AudioTalkRequest atReq = new AudioTalkRequest();
		atReq.m_bStart = true;
		atReq.m_nEncodeType = inParam.nEncodeType;
		 
		COperate talkOp = new COperate(OpType.REQ_AUDIO_TALK);
		talkOp.setSendPDU(atReq);
		talkOp.setRecvPDU(new AudioTalkResponse());	
		// Waits up to nWaitTime for the AudioTalkResponse; a negative result is reported as
		// AV_Illegal_Param.
		int nRet = m_device.pushOperate(talkOp, CManager.instance().getNetWorkParam().nWaitTime);
		if(nRet < 0)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
				
		if(nRet >= 0)
		{
			//检查返回值是否成功
			AudioTalkResponse afRep = (AudioTalkResponse)talkOp.getRecvPDU();
			// The device can reply and still refuse, which shows as m_success being false.
			if(false == afRep.m_success)
			{
				CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
				return false;
			}	
		}
		
		//再开启数据发送流程
		AudioTalkDataRequest atdReq = new AudioTalkDataRequest();
		atdReq.m_bStart = true;
		atdReq.m_nChannelID = inParam.nChannelID;
		atdReq.m_nEncodeType = inParam.nEncodeType;
		
		// This operation has no OpType and no wait time, so the data-start request is only queued
		// and only a negative return is checked.
		COperate talkDataOp = new COperate();
		talkDataOp.setSendPDU(atdReq);
		nRet = m_device.pushOperate(talkDataOp);
		if(nRet < 0)
		{
			CManager.instance().setLastError(AVNetSDK.AV_Illegal_Param);
			return false;
		}
				
		// Records mono audio; the sample rate, bit depth and encoding come from helpers that fall
		// back to defaults for unknown values.
		boolean bRet =  AVPlaySDK.openAudioRecord(	this,
												getSamplePerSecondEnum(inParam.nSamplesPerSecond),
												getBitPerSampleEnum(inParam.nBitsPerSample),
												CHANNEL.CHANNEL_MONO,
												getEncodeType(inParam.nEncodeType));
		if(!bRet)
		{
			return false;
		}
		
		//开始接收
		m_device.getOperateData().setTalk(this);
		if(inParam.dataListener == null)
		{
			m_hPlayHandle = AVPlaySDK.openStream(null, 500,0,true,null);
			if(null == m_hPlayHandle)
			{
				closeRecordAndTalk();
				return false;
			}
			
			bRet = AVPlaySDK.play(m_hPlayHandle, null,this);
			if(!bRet)
			{
				AVPlaySDK.closeStream(m_hPlayHandle);
				closeRecordAndTalk();
				return false;
			}
			// Audio output is opened only after play succeeds, and its result is not checked.
			AVPlaySDK.openAudio(m_hPlayHandle);
		}
		
		// Set last so that incoming data is delivered only after every step has succeeded.
		synchronized (m_playerState) {
			m_playerState = PlayerState.Playing;
		}
		
		return true;
	}
	
	/**
	 * A second call finds Stop and returns. State is marked Stop first so that onData drops
	 * further input, then recording and any local playback are closed, and finally the device is
	 * told to stop.
	 */
	public void stopTalk()
	{
		synchronized (m_playerState) {
			if(PlayerState.Stop == m_playerState)
			{
				return;
			}
			
			m_playerState = PlayerState.Stop;
		}
		
		synchronized (m_playerState) {
			//停止录音
			AVPlaySDK.closeAudioRecord();
			
			// Mirrors startTalk: a play handle exists only when dataListener was null.
			if(m_inParam.dataListener == null)
			{				
				synchronized (m_playerState) {
					m_playerState = PlayerState.Stop;
					
					AVPlaySDK.closeAudio(m_hPlayHandle);	
					AVPlaySDK.stop(m_hPlayHandle);
					AVPlaySDK.closeStream(m_hPlayHandle);
				}				
			}
		}
		
		sendTalkStop();
	}
	
	/**
	 * Tells the device to stop talking and to stop sending data.
	 */
	private void sendTalkStop()
	{
		//发送停止PDU
		AudioTalkRequest atReq = new AudioTalkRequest();
		atReq.m_bStart = false;
		atReq.m_nEncodeType = m_inParam.nEncodeType;
		 
		// Both stop requests are queued without waiting, and their return values are ignored.
		COperate talkStopOp = new COperate();
		talkStopOp.setSendPDU(atReq);		
		m_device.pushOperate(talkStopOp);
		
		//通知平台停止发送数据
		AudioTalkDataRequest atdReq = new AudioTalkDataRequest();
		atdReq.m_bStart = false;
		atdReq.m_nChannelID = m_inParam.nChannelID;
		atdReq.m_nEncodeType = m_inParam.nEncodeType;
		
		COperate talkDataStopOp = new COperate();
		talkDataStopOp.setSendPDU(atdReq);
		m_device.pushOperate(talkDataStopOp);
	}
	
	/**
	 * Called with incoming audio once setTalk has registered this session, and returns 0 in every
	 * case.
	 */
	public int onData(byte[] buffer, int nOffset, int nBufLen)
	{		
		synchronized (m_playerState) {
			if(m_playerState == PlayerState.Stop)
			{
				return 0;
			}				
			
			if(m_inParam.dataListener != null)
			{
				m_inParam.dataListener.onData(this, buffer, nOffset, nBufLen, null, m_inParam.pUserParam);
			}
			else
			{
				AVPlaySDK.inputData(m_hPlayHandle, buffer, nOffset, nBufLen);			
			}
		}
		
		return 0;
	}
	
	/**
	 * Called by the recorder for each captured buffer. The buffer reference is placed in the PDU
	 * with channel 0 and the session's encoding, then queued on the device.
	 */
	@Override
	public void onVoiceData(byte[] voiceData, int nOffset, int nDataLength) {
		
		AudioTalkDataSend pdu = new AudioTalkDataSend();
		pdu.m_audioBuf = voiceData;
		pdu.m_nBufLen = nDataLength;
		pdu.m_nBufOffset = nOffset;
		pdu.m_nChannel = 0;
		pdu.m_nEncodeType = m_inParam.nEncodeType;
		
		COperate op = new COperate();
		op.setSendPDU(pdu);
		if(m_device != null)
		{
			m_device.pushOperate(op);
		}		
	}
	
	/**
	 * Cleanup for failures that happen after recording has started: closes the recorder and sends
	 * both stop requests.
	 */
	private void closeRecordAndTalk()
	{
		AVPlaySDK.closeAudioRecord();
		sendTalkStop();
	}
	
	/**
	 * Only 8000 and 16000 are recognised; any other rate, e.g. 44100, falls back to 8000.
	 */
	private SAMPLE_PERSEC getSamplePerSecondEnum(int nSamplePerSecond)
	{
		if(nSamplePerSecond == 8000)
		{
			return SAMPLE_PERSEC.SAMPLE_PERSEC_8000;
		}
		else if(nSamplePerSecond == 16000)
		{
			return SAMPLE_PERSEC.SAMPLE_PERSEC_16000;
		}
		
		return SAMPLE_PERSEC.SAMPLE_PERSEC_8000;
	}
	
	/**
	 * 8 selects 8-bit; every other value, e.g. 24, selects 16-bit.
	 */
	private BIT_PERSAMPLE getBitPerSampleEnum(int nBitPerSample)
	{		
		BIT_PERSAMPLE type = BIT_PERSAMPLE.BIT_PERSAMPLE_16;
		switch(nBitPerSample)
		{
			case 8:
			{
				type = BIT_PERSAMPLE.BIT_PERSAMPLE_8;
			}
			break;
			case 16:
			{
				type = BIT_PERSAMPLE.BIT_PERSAMPLE_16;
			}
			break;
			default:
			type = BIT_PERSAMPLE.BIT_PERSAMPLE_16;
		}
		
		return type;
	}
	
	/**
	 * Codes 1, 2 and 4 map to PCM16, G711A and G711U; any other code, e.g. 3, keeps PCM16.
	 */
	private AUDIO_ENC_TYPE getEncodeType(int nType)
	{
		AUDIO_ENC_TYPE type = AUDIO_ENC_TYPE.AET_PCM16;
		switch(nType)
		{
			case 1:
			{
				type = AUDIO_ENC_TYPE.AET_PCM16;
			}
			break;
			case 2:
			{
				type = AUDIO_ENC_TYPE.AET_G711A;
			}
			break;
			case 4:
			{
				type = AUDIO_ENC_TYPE.AET_G711U;
			}
			break;
		}
		
		return type;	
	}

	/**
	 * Reports loss of connection with connected=false; does nothing when there are no session
	 * params or no listener.
	 */
	public void onDisConnect() {
		if(m_inParam != null && m_inParam.netWorkListener != null)
		{
			m_inParam.netWorkListener.onConnectStatus(this, false, m_device, null);
		}		
	}
	
	/**
	 * The remaining IPlayListener callbacks are ignored and return 0.
	 */
	@Override
	public int onSolutionChanged(IPlayHandle hPlayHandle, int nWidth,
			int nHeight) {
		return 0;
	}

	@Override
	public int onPlayPosition(IPlayHandle hPlayHandle, int nStartTime,
			int nEndTime, int nCurTime) {
		return 0;
	}

	@Override
	public int onLostFrame(IPlayHandle hPlayHandle) {
		return 0;
	}

	@Override
	public int onNotSupportStream(IPlayHandle hPlayHandle) {
		return 0;
	}

	/**
	 * Only events flagged NotSupportAudioFormat are forwarded to the caller.
	 */
	@Override
	public int onPlayStatus(PlayEvent playEvent) {

		if(playEvent.NotSupportAudioFormat && m_inParam != null && m_inParam.playerEventListener != null)
		{
			m_inParam.playerEventListener.onPlayEvent(this, playEvent);
		}
		return 0;
	}
}
