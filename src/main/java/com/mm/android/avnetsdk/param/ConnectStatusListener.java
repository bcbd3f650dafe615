/*
 * Single callback taking a login handle, an online flag, an address, a port and a user object.
 */
package com.mm.android.avnetsdk.param;

public interface ConnectStatusListener {
	public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline, String strDevIp, int devPort, Object refUserParam);
}
