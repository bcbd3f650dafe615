/*
 * Declares the callbacks a render source uses to report list events, video and audio stream
 * properties, raw video and audio bytes, play position and lost frames, plus five int codes named
 * INFO_TYPE_* that nothing in this interface refers to.
 */
package com.mm.android.avplaysdk.render;

public interface IRenderListener
{
	static final int INFO_TYPE_FRAME_UPDATE = 0;
	static final int INFO_TYPE_TIME_UPDATE = 1;
	static final int INFO_TYPE_NOT_SUPPORT_VIDEO_FORMAT = 2;
	static final int INFO_TYPE_RESOLUTION_CHANGED = 3;
	static final int INFO_TYPE_FRAME_RATE_CHANGED = 4;
	
	public void onListInfo(int nType);
	
	public void onVideoInfo(int nFrameRate, int nWidth, int nHeight, int nType, int nStamp);
	
	public void onFrameData(byte[] data, int nSize, int nStamp);
	
	public void onAudioData(byte[] data, int nSize, int nStamp);
	
	public void onAudioInfo(int nSampleRate, int nChannel, int nEncodeType);
	
	public void onPlayPosition(int nPos);
	
	public void onLostFrame();
}
