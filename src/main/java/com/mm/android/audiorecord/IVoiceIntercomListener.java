package com.mm.android.audiorecord;

/**
 * Copy anything kept past the call, since the buffer is reused.
 */
public interface IVoiceIntercomListener {
	/**
	 * the 8-byte audio head and the encoded data; the buffer is reused
	 */
	public void onVoiceData(byte[] voiceData, int nOffset, int nDataLength);
}
