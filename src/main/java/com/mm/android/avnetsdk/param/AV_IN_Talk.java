package com.mm.android.avnetsdk.param;

/**
 * nEncodeType is 1 for PCM16, 2 for G711A and 4 for G711U.
 */
public class AV_IN_Talk {
	public int nChannelID;
	public int nEncodeType;
	public int nSamplesPerSecond;
	public int nBitsPerSample;
	public IAV_AudioTalkListener dataListener;
	public Object pUserParam;
	public IAV_NetWorkListener netWorkListener;
	public IAV_PlayerEventListener playerEventListener;
}
