/*
 * Plain input fields; all numbers default to zero and the listener to null.
 */
package com.mm.android.avnetsdk.param;

/**
 * mode -1 stops the capture.
 */
public class AV_IN_Capture {
	public int channelId;
	public int mode;
	public int imageSize;
	public int interSnap;
	public int quality;
	public IAV_CaptureDataListener captureListener;
}
