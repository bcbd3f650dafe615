package com.mm.android.avnetsdk.protocolstack.classstruct;

/**
 * Stream capability, the extra-stream size masks indexed by main-stream size, and the encode
 * power.
 */
public class ClassDevInfo {
	public int StreamCap;
	/**
	 * Null until filled. Index it with a main-stream image size index.
	 */
	public int[] ImageSizeMask_Assi;
	public int MaxEncodePower;
	public int MaxSupportChannel;
	public int ChannelMaxSetSync;
}
