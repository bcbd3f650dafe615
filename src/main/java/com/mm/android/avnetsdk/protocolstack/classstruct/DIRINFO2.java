package com.mm.android.avnetsdk.protocolstack.classstruct;

import com.mm.android.avnetsdk.param.AV_Time;

/**
 * One record found by a record search; nFileSize is in KB.
 */
public class DIRINFO2 {
	/**
	 * The times stay null until set. nFileSize is in KB, so 2048 means 2 MB.
	 */
	public AV_Time stStartTime;
	public AV_Time stEndTime;
	public int driveNo;
	public int startCluster;
	public int nHint;
	public int nRecordType;
	public int nFileSize;
}
