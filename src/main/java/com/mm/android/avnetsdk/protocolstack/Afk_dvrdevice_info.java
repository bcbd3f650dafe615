package com.mm.android.avnetsdk.protocolstack;

/**
 * Device facts from the login reply; alarm counts are filled later from system info type 1.
 */
public class Afk_dvrdevice_info {
	public int			channelcount;
	public int			protocol_version;
	/**
	 * This is preallocated at 4 bytes. LoginResponse copies reply bytes 16-19 into it.
	 */
	public byte[]		sessionId = new byte[4];
	public String		szDevType;
	public boolean		ispal;
	public int			alarminputcount;
	public int			alarmoutputcount;
}
