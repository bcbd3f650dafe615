/*
 * CRealPlay.onDisConnect calls it with bOnline false, the stream handle and its device.
 */
package com.mm.android.avnetsdk.param;

public interface IAV_NetWorkListener {
	public int onConnectStatus(AV_HANDLE hHandle, boolean bOnline, AV_HANDLE hLoginID, Object pUserParam);
}
