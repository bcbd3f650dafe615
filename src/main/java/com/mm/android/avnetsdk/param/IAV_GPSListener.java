/*
 * Single callback taking a login handle and one AV_GPSInfo.
 */
package com.mm.android.avnetsdk.param;

public interface IAV_GPSListener {
	public void dealGPS(AV_HANDLE hLoginID, AV_GPSInfo info);
}
