package com.mm.android.audiorecord;

/**
 * Only audioBuf from nOffset for nLength bytes holds this call's data.
 */
public interface IAudioRecordListener {
	/**
	 * called on the recording thread with the recorded data
	 */
	public void onAudioRecord(byte[] audioBuf, int nOffset, int nLength);
}
