package com.mm.android.avnetsdk.protocolstack.classstruct;

/**
 * Encode power shared by each block of MaxSupportChannel channels.
 */
public class ClassDevDspCap {
	/**
	 * Plain holder. All three fields stay zero until a response sets them.
	 */
	public int MaxEncodePower;
	public int MaxSupportChannel;
	public int ChannelMaxSetSync;
}
