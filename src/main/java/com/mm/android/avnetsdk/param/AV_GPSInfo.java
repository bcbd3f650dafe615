/*
 * Public fields only, with no methods; nothing checks their ranges.
 */
package com.mm.android.avnetsdk.param;

/**
 * Latitude and longitude in degrees.
 */
public class AV_GPSInfo {
	public double latidude;
	public double longitude;
	public long speed;
	public long height;
	public long angle;
	public boolean antennaState;
	public boolean orientationState;
	public int starCount;
}
