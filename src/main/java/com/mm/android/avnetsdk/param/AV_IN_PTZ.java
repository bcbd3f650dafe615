package com.mm.android.avnetsdk.param;

/**
 * nType is an AV_PTZ_Type code; nParam1..3 are its step or point values.
 */
public class AV_IN_PTZ {
	public int nChannelID;
	public int nType;
	public int nParam1;
	public int nParam2;
	public int nParam3;
	public boolean bStop;
}
