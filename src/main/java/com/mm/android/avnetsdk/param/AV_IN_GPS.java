/*
 * Plain input fields; start defaults to false and listener to null.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_GPS {
	public boolean start;
	public int keepTime;
	public int interlTime;
	public IAV_GPSListener listener;
}
