package com.mm.android.avnetsdk.protocolstack.classstruct;

/**
 * One disk: volume and free space in MB, status index and disk number (0-based).
 */
public class ClassDevDiskState {
	public int dwVolume;
	public int dwFreeSpace;
	public int dwStatus;
	/**
	 * Filled from a single signed byte in SI_DeviceDiskStateResponse, so its range is -128 to 127.
	 */
	public int bDiskNum;
}
