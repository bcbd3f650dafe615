package com.mm.android.avnetsdk.protocolstack.classstruct;

/**
 * Encode settings of one channel: main-stream size and frames, extra-stream settings.
 * BitRateControl is 0 for CBR and 1 for VBR; IFrameInterval (GOP) 255 is a fixed
 * value the screen keeps.
 */
public class ClassEncodeOption {
	/**
	 * The byte fields are signed in Java. Read sizes and frame counts with & 0xff when they can
	 * exceed 127.
	 */
	public byte mainFrames;
	public byte mainImageSize;
	public byte AudioEnable;
	public byte VideoEnable;
	public byte ImageSize;
	public byte Frames;
	public byte ImgQlty;
	public byte BitRateControl;
	public int IFrameInterval;
	public int usBitRate;
}
