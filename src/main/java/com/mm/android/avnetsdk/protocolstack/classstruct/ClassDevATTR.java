package com.mm.android.avnetsdk.protocolstack.classstruct;

/**
 * Device attributes: alarm input and output counts and the build date (month 1-12).
 */
public class ClassDevATTR {
	/**
	 * Plain holder. Every field is zero until a response fills it.
	 */
	public int iAlarmInCaps;
	public int iAlarmOutCaps;
	public int year;
	public int month;
	public int day;
}
