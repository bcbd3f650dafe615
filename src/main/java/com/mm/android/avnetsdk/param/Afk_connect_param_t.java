/*
 * Plain mutable holder of connection settings: server and local address and port, connection type
 * and id, buffer, timing, retries and userdata.
 */
package com.mm.android.avnetsdk.param;

public class Afk_connect_param_t {
	public String		strSevIp					;
	public int			nSevPort					;
	public int			nParam						;
	public int			nConnType					;
	public int			nConnectID					;
	public int			nInterfaceType				;
	public Object		userdata					;
	public int			nConnBufSize;
	public int			nConnTime;
	public int			nSubConnectSpaceTime;
	public int			nTryNum;
	public String strLocalIp;
	public int nLocalPort;
}
