/*
 * Turns microphone audio into framed voice packets for a single listener. start picks a G711A or
 * G711U encoder, or none for PCM, sizes one output array, and starts a SoundRecord with this
 * object as its record listener. Each chunk from the recording thread arrives in onAudioRecord and
 * is encoded or copied into the array after an 8-byte header. packetAudioHead then fills that
 * header with codes for the encoding type, the sample rate and the payload length, and the packet
 * goes to onVoiceData. instance() supplies one shared object, and the same array is refilled for
 * every chunk.
 */
package com.mm.android.audiorecord;

import android.util.Log;

import com.mm.android.avplaysdk.AVPlaySDK;

public class VoiceIntercom implements IAudioRecordListener {
	
	/**
	 * Bytes reserved at the front of m_audioData for the header; encoded or copied audio is
	 * written starting at this offset.
	 */
	private static final int AUDIO_HEAD_LEN = 8;
	
	private IVoiceIntercomListener m_voiceIntercomListner = null;
	
	private AudioEncode m_audioEncoder = null; // 音频编码器

	/**
	 * 录音管理
	 */
	private SoundRecord m_soundRecorder = null;
	
	private byte[] m_audioData = null; // 音频数据
	
	/**
	 * These defaults apply until start sets them; packetAudioHead reads both to choose header
	 * bytes 4 and 5.
	 */
	private AVPlaySDK.AUDIO_ENC_TYPE m_eAudioEncType = AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM16; // 编码类型
	private AVPlaySDK.SAMPLE_PERSEC m_audioSamplePerSec = AVPlaySDK.SAMPLE_PERSEC.SAMPLE_PERSEC_8000; // 采样率
		
	/**
	 * 单例模式，使用独立的锁对象
	 */
	private static VoiceIntercom m_voiceIntercom = null;
	/**
	 * An empty array used only as the monitor for creating the instance in instance().
	 */
	private static byte[] m_voiceIntercomLock = new byte[0];
	public static VoiceIntercom instance() {
		
		// The outer test skips locking once the instance exists; the inner test keeps two threads
		// that both saw null from each creating one.
		if (null == m_voiceIntercom) {
			// 如果这个条件没有判断，这么做无疑是进行了一次无用地“锁定”；
			synchronized(m_voiceIntercomLock) {
				if (null == m_voiceIntercom) {
					m_voiceIntercom = new VoiceIntercom();
				}
			}
		}
		
		return m_voiceIntercom;
	}
	
	
	/**
	 * 构造函数
	 */
	private VoiceIntercom() {
	}
	
	public boolean start(IVoiceIntercomListener voiceIntercomListner, 
			AVPlaySDK.SAMPLE_PERSEC eSamplePerSec, 
			AVPlaySDK.BIT_PERSAMPLE eBitPerSample, 
			AVPlaySDK.CHANNEL eChannel,
			AVPlaySDK.AUDIO_ENC_TYPE eAudioEncType) {
		
		boolean bRet = false;
		
		m_voiceIntercomListner = voiceIntercomListner;
		m_audioEncoder = getAudioEncoder(eAudioEncType);
		
		// 编码类型不支持
		if (null == m_audioEncoder) {
			// PCM types need no encoder and continue; any other type without an encoder returns
			// false before any recorder is created.
			if (AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM16 == eAudioEncType
					|| AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM8 == eAudioEncType) {
				// PCM无需编码器，继续
			} else {
				return bRet;
			}
		}
		
		m_eAudioEncType = eAudioEncType;
		m_audioSamplePerSec = eSamplePerSec;
		
		m_soundRecorder = new SoundRecord(this);
		if (null == m_soundRecorder) {
			m_audioEncoder = null;
			return bRet;
		}
		
		// The platform minimum is also passed below as nBufLen, so the size check in SoundRecord
		// compares equal values.
		int nBufLen = m_soundRecorder.getMinBufferSize(eSamplePerSec, eBitPerSample, eChannel);
		// Room for the 8-byte header plus one read of raw data, which can be up to
		// SoundRecord.MAX_AUDIO_RECORD_LEN bytes when the minimum buffer is smaller.
		m_audioData = new byte[Math.max(nBufLen, SoundRecord.MAX_AUDIO_RECORD_LEN) + AUDIO_HEAD_LEN];
		
		int nRet = m_soundRecorder.startAudioRecord(eSamplePerSec, eBitPerSample, eChannel, nBufLen);
		
		// On failure the encoder and recorder are cleared, so a later stop() returns false without
		// calling stopAudioRecord.
		if (SoundRecord.ERR_NOERROR != nRet) {
			m_audioEncoder = null;
			m_soundRecorder = null;
			return bRet;
		}
		
		bRet = true;
		
		return bRet;
	}
	
	public boolean stop() {
		boolean bRet = false;
		
		if (null != m_soundRecorder) {
			// stopAudioRecord waits for the recording thread to exit, so no callback writes to
			// m_audioData after it is cleared below.
			int nRet = m_soundRecorder.stopAudioRecord();
			if (SoundRecord.ERR_NOERROR != nRet) {
				Log.d("aa", "stop AudioRecord failed");
			} else {
				m_audioEncoder = null;
				m_soundRecorder = null;
				m_audioData = null;
				bRet = true;
			}
		}
		
		return bRet;
	}
	
	/** 
	  * @brief 录音线程里回调
	  */
	@Override
	public void onAudioRecord(byte[] audioBuf, int nOffset, int nLength) {
		// Chunks are dropped when start was given no listener.
		if (null == m_voiceIntercomListner) {
			return;
		}
		
		int nDataLen = 0; // 编码后实际长度
		
		// 如果编码器不为空，需要先编码
		if (null != m_audioEncoder) {
			// The encoder writes after the header and returns the encoded length.
			nDataLen = m_audioEncoder.encode(audioBuf, nOffset, nLength, m_audioData, AUDIO_HEAD_LEN);
		
		} else if (AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM16 == m_eAudioEncType
				|| AVPlaySDK.AUDIO_ENC_TYPE.AET_PCM8 == m_eAudioEncType) { // PCM则直接复制
			System.arraycopy(audioBuf, nOffset, m_audioData, AUDIO_HEAD_LEN, nLength);
			nDataLen = nLength;
		}
		
		// For example, 1024 bytes of PCM copied give nDataLen 1024; adding the 8 header bytes
		// gives 1032 bytes sent.
		nDataLen += packetAudioHead(nDataLen);
		m_voiceIntercomListner.onVoiceData(m_audioData, nOffset, nDataLen);
	}
	
	/**
	 * 获得编码器
	 * @param eAudioEncType 编码类型
	 * @return 编码器，无对应编码器时为null
	 */
	private AudioEncode getAudioEncoder(AVPlaySDK.AUDIO_ENC_TYPE eAudioEncType) {
		AudioEncode audioEncode = null;
		
		// Only the two G711 types produce encoders; PCM and every other type return null, which
		// start then filters.
		switch (eAudioEncType) {
		case AET_G711A:
			audioEncode = new G711AEncode();
			break;

		case AET_G711U:
			audioEncode = new G711UEncode();
			break;
		
		default:
			audioEncode = null;
			break;
		}
		
		return audioEncode;
	}
	
	/**
	 * 打包音频头
	 * @param nDataLen 音频数据长度
	 * @return 头长度
	 */
	private int packetAudioHead(int nDataLen) {
		// Bytes 0 to 3 are the same in every packet; bytes 4 and 5 follow the session settings,
		// and bytes 6 and 7 follow this payload.
		m_audioData[0] = (byte) 0x00;
		m_audioData[1] = (byte) 0x00;
		m_audioData[2] = (byte) 0x01;
		m_audioData[3] = (byte) 0xf0;
		
		// 音频编码类型
		switch (m_eAudioEncType) {
		case AET_PCM8:
			m_audioData[4] = (byte) 0x07;
			break;
		case AET_PCM16:
			m_audioData[4] = (byte) 0x0c;
			break;
		case AET_G711A:
			m_audioData[4] = (byte) 0x0e;
			break;
		case AET_G711U:
			m_audioData[4] = (byte) 0x0a;
			break;
		default:
			m_audioData[4] = (byte) 0x0c;
			break;
		}
		
		// 采样频率
		switch (m_audioSamplePerSec) {
		case SAMPLE_PERSEC_8000:
			m_audioData[5] = (byte) 0x02;
			break;
		case SAMPLE_PERSEC_16000:
			m_audioData[5] = (byte) 0x04;
			break;

		default:
			m_audioData[5] = (byte) 0x02;
			break;
		}
		
		// The payload length is stored low byte first in two bytes; 1024 (0x0400) gives byte 6 =
		// 0x00 and byte 7 = 0x04, and any bits above 16 are dropped.
		m_audioData[6] = (byte) (nDataLen & 0x000000ff);
		m_audioData[7] = (byte) ((nDataLen >> 8) & 0x000000ff);
		
		return AUDIO_HEAD_LEN;
	}
}
