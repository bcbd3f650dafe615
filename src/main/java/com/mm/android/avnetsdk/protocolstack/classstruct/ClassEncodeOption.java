package com.mm.android.avnetsdk.protocolstack.classstruct;

/**
 * Encode settings of one channel: main-stream size and frames, extra-stream settings.
 * BitRateControl is 0 for CBR and 1 for VBR.
 */
public class ClassEncodeOption {
	public byte mainFrames;
	public byte mainImageSize;
	public byte AudioEnable;
	public byte VideoEnable;
	public byte ImageSize;
	public byte Frames;
	public byte ImgQlty;
	public byte IFrameInterval;
	public byte BitRateControl;
	public int usBitRate;
}
