/*
 * Single callback receiving a channel id, a serial number and raw bytes.
 */
package com.mm.android.avnetsdk.param;

public interface IAV_CaptureDataListener {
	public void captureData(int channelId, int cmdSerial, byte[] data);
}
