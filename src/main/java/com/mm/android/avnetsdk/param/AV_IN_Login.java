/*
 * Plain login input fields; strings and the listener default to null, ports to zero.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_Login {
	public String strDevIP;
	public int nDevPort;
	public String strUsername;
	public String strPassword;
	public int nSpecCap;
	public int nHTTPPort;
	public ConnectStatusListener connStatusListener;
}
