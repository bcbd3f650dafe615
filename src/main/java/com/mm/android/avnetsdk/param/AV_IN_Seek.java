package com.mm.android.avnetsdk.param;

/**
 * nSeekType 0 seeks to stuPlayPos, 1 to the next period and 2 to the previous one.
 */
public class AV_IN_Seek {
	public int nSeekType;
	public AV_Time stuPlayPos;
}
