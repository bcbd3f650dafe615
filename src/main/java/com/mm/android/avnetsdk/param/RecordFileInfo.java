/*
 * Mutable description of one record file; both times start as fresh AV_Time objects, so a new
 * instance never holds null times.
 */
package com.mm.android.avnetsdk.param;

public class RecordFileInfo {
	public byte RecType;
	public byte alarm;
	public byte ImportantRecID;
	public byte HInt;
	public byte nAudioOrVideo;
	public byte nDriveNo;
	public byte nCardNo;
	public int nStartCluster;
	public int nFileSize;
	public AV_Time startTime = new AV_Time();
	public AV_Time endTime = new AV_Time();
	public boolean bDownloadFinished;
}
