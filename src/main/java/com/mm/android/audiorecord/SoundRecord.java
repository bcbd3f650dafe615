/*
 * Captures microphone PCM audio on a background thread and hands each chunk to a listener.
 * startAudioRecord maps the SDK enum values to AudioRecord constants and checks the caller's
 * buffer length against the platform minimum. It then opens the recorder and starts a thread in
 * run(), which reads up to 1024 bytes at a time into one shared buffer and calls onAudioRecord
 * until m_bStop is set. stopAudioRecord sets that flag, waits for the thread to end, and then
 * stops and releases the recorder. Called without a recorder in place, it returns ERR_ORDER.
 */
package com.mm.android.audiorecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.mm.android.avplaysdk.AVPlaySDK;

public class SoundRecord implements Runnable {
	/**
	 * Bytes requested by each read in run(); it is also the threshold below which the capture
	 * buffer is doubled in startAudioRecord.
	 */
	static final int MAX_AUDIO_RECORD_LEN = 1024; // 最大录音每次大小


	private AudioRecord m_audioRecord = null;
	private IAudioRecordListener m_audioListener = null;
	private byte[] m_audioBuffer = null; // 录音数据缓存
	private Thread m_threadRecord = null;
	
	/**
	 * Written on the caller's thread and read by the recording thread as its loop exit condition.
	 */
	private boolean m_bStop = false;
	private int m_nMinBufSize = 0;
	
	public static final int ERR_NOERROR = 0;
	public static final int ERR_NOT_SURRPORT = -1;
	public static final int ERR_BUF_TOO_SMALL = -2;
	
	public static final int ERR_ORDER = -3;
	
	/** 
	  * @brief 构造
	  */
	public SoundRecord(IAudioRecordListener audioListener) {
		m_audioListener = audioListener;
	}
	
	/** 
	  * @brief 开始录音 
	  * @param eSamplePerSec 采样率
	  * @param eBitPerSample 采样位数
	  * @param eChannel 单声道还是多声道
	  * @param nBufLen 录音数据最小 缓存长度
	  * @return 错误码，0：成功
	  */
	public int startAudioRecord(AVPlaySDK.SAMPLE_PERSEC eSamplePerSec, 
			AVPlaySDK.BIT_PERSAMPLE eBitPerSample, AVPlaySDK.CHANNEL eChannel, int nBufLen) {

		int nRet = ERR_NOT_SURRPORT;
		
		// Cleared before each start so that a recorder stopped earlier can run its loop again.
		m_bStop = false;
		
		int nSampleRate = getSampleRate(eSamplePerSec);
		int nchannel = getChannel(eChannel);
		int nAudioFormat = getAudioFormat(eBitPerSample);
		
		if (ERR_NOT_SURRPORT == nSampleRate 
				|| ERR_NOT_SURRPORT == nchannel
				|| ERR_NOT_SURRPORT == nAudioFormat) {
			return nRet;
		}
		
		m_nMinBufSize = AudioRecord.getMinBufferSize(nSampleRate, 
				nchannel, nAudioFormat);
		
		// For example, if the platform minimum is 640 and nBufLen is 320, ERR_BUF_TOO_SMALL is
		// returned before any AudioRecord is created.
		if (nBufLen < m_nMinBufSize) {
			return ERR_BUF_TOO_SMALL;
		}
		
		nRet = ERR_NOERROR;
		
		try {
			m_audioRecord = new AudioRecord(
					MediaRecorder.AudioSource.MIC,
					nSampleRate, 
					nchannel, 
					nAudioFormat,
					nBufLen);
			
			if (AudioRecord.STATE_INITIALIZED == m_audioRecord.getState()) {
				// 初始化成功
				if (nBufLen < MAX_AUDIO_RECORD_LEN) {
					// Lengths under MAX_AUDIO_RECORD_LEN are doubled; for nBufLen 640 this gives
					// 1280 bytes, room for one 1024-byte read in run().
					m_audioBuffer = new byte[nBufLen * 2];
				} else {
					m_audioBuffer = new byte[nBufLen];
				}
				// Recording is started before the thread so that the first read in run() finds an
				// active recorder.
				m_audioRecord.startRecording(); // 开始录音
				m_threadRecord = new Thread(this);
				m_threadRecord.start(); // 开启录音线程
				
				nRet = ERR_NOERROR;
			} else {
				// A recorder that failed to initialize is released and cleared, so a later
				// stopAudioRecord returns ERR_ORDER instead of using it.
				m_audioRecord.release();
				m_audioRecord = null;
				nRet = ERR_NOT_SURRPORT;
			}
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
		return nRet;
	}
	
	/** 
	  * @brief 停止录音
	  */
	public int stopAudioRecord() {
		if (null == m_audioRecord) {
			return ERR_ORDER;
		}
		m_bStop = true;
		try {
			// Joining before stop() and release() means the recording thread is no longer reading
			// from the recorder; the loop only exits when it next checks m_bStop.
			m_threadRecord.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		m_audioRecord.stop();
		m_audioRecord.release();
		m_audioRecord = null;
		m_audioBuffer = null;
		
		return ERR_NOERROR;
	}
	
	/** 
	  * @brief 获得采样率
	  * @param eSamplePerSec 抽象的采样率类型
	  * @return 具体值
	  */
	private int getSampleRate(AVPlaySDK.SAMPLE_PERSEC eSamplePerSec) {
		int nSampleRate = 0;
	
		// Only 8000 and 16000 Hz are mapped; any other rate yields 0.
		switch (eSamplePerSec) {
		case SAMPLE_PERSEC_8000:
			nSampleRate = 8000;
			break;
			
		case SAMPLE_PERSEC_16000:
			nSampleRate = 16000;
			break;
			
		default:
			nSampleRate = 0;
			break;
		}
		
		return nSampleRate;
	}
	
	/** 
	  * @brief 获得单双声道
	  * @param eChannel 抽象的单双声道类型
	  * @return 具体值
	  */
	private int getChannel(AVPlaySDK.CHANNEL eChannel) {
		int nChannel = 0;
		
		// Only mono input is mapped; any other channel setting returns ERR_NOT_SURRPORT, which
		// makes startAudioRecord fail.
		switch (eChannel) {
		case CHANNEL_MONO:  // 单声道
			nChannel = AudioFormat.CHANNEL_IN_MONO; 
			break;
			
		default:
			nChannel = ERR_NOT_SURRPORT;
			break;
		}
		
		return nChannel;
	}
	
	/** 
	  * @brief 获得采样位数
	  * @param eBitPerSample 抽象的采样位数
	  * @return 具体值
	  */
	private int getAudioFormat(AVPlaySDK.BIT_PERSAMPLE eBitPerSample) {
		int nAudioFormat = 0;
		
		// 8-bit and 16-bit PCM map to the platform encodings; any other value returns
		// ERR_NOT_SURRPORT.
		switch (eBitPerSample) {
		case BIT_PERSAMPLE_8:
			nAudioFormat = AudioFormat.ENCODING_PCM_8BIT;
			break;
			
		case BIT_PERSAMPLE_16:
			nAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
			break;
			
		default:
			nAudioFormat = ERR_NOT_SURRPORT;
			break;
		}
		
		return nAudioFormat;
	}
	
	/** 
	  * @brief 录音的线程实现函数
	  */
	@Override
	public void run() {
		int nAudioRecordLen = 0; // 每次录音长度
		
		while (!m_bStop) {
			// Returns the number of bytes actually read, at most MAX_AUDIO_RECORD_LEN, or a
			// negative AudioRecord error code.
			nAudioRecordLen = m_audioRecord.read(m_audioBuffer, 0, MAX_AUDIO_RECORD_LEN);
			// On these two errors the thread waits 5 ms and tries again, checking m_bStop each
			// time, instead of passing the error to the listener.
			if (AudioRecord.ERROR_INVALID_OPERATION == nAudioRecordLen
					|| AudioRecord.ERROR_BAD_VALUE == nAudioRecordLen) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			
			// The listener runs on this recording thread and receives the shared buffer, which the
			// next read overwrites.
			m_audioListener.onAudioRecord(m_audioBuffer, 0, nAudioRecordLen);
		}
	}
	
	/** 
	  * @brief 获得系统录音最小缓存
	  */
	public int getMinBufferSize(AVPlaySDK.SAMPLE_PERSEC eSamplePerSec, 
			AVPlaySDK.BIT_PERSAMPLE eBitPerSample, AVPlaySDK.CHANNEL eChannel) {
		// The result is also stored in m_nMinBufSize; VoiceIntercom calls this before
		// startAudioRecord to choose nBufLen.
		m_nMinBufSize = AudioRecord.getMinBufferSize(getSampleRate(eSamplePerSec), 
				getChannel(eChannel), getAudioFormat(eBitPerSample));
		
		return m_nMinBufSize;
	}

}
