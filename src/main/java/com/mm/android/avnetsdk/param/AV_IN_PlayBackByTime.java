package com.mm.android.avnetsdk.param;

import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

/**
 * nRecordType 0 is all records and 9 pictures; nSubType is the stream. Pictures are saved as
 * FilePath + startTime + ".jpg".
 */
public class AV_IN_PlayBackByTime {
	public int nChannelID;
	public int nRecordType;
	public int nSubType;
	public AV_Time stuStartTime;
	public AV_Time stuEndTime;
	public IAV_PlayerEventListener playerEventListener;
	public IAV_NetWorkListener netWorkListener;
	public IAV_DownFileListener downLoadListener;
	public BasicGLSurfaceView playView;
	public Object pUserParam;
	public String FilePath;
	public boolean bOneFile;
	public boolean bAutoDown;
}
