package com.mm.android.avnetsdk.param;

import java.util.Locale;

/**
 * A date and time with month 1-12. toString gives yyyyMMddHHmmss, which is safe as a file or folder
 * name.
 */
public class AV_Time {
	public int nYear;
	public int nMonth;
	public int nDay;
	public int nHour;
	public int nMinute;
	public int nSecond;

	/**
	 * All fields stay 0, so toString gives "00000000000000".
	 */
	public AV_Time() {
	}

	public AV_Time(int nYear, int nMonth, int nDay, int nHour, int nMinute, int nSecond, int nMillisecond) {
		this.nYear = nYear;
		this.nMonth = nMonth;
		this.nDay = nDay;
		this.nHour = nHour;
		this.nMinute = nMinute;
		this.nSecond = nSecond;
	}

	@Override
	public String toString() {
		// Locale.US keeps ASCII digits whatever the device locale is. Fields are zero-padded, so
		// month 3 prints as 03, but a year above 9999 makes the text longer.
		return String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", nYear, nMonth, nDay, nHour, nMinute, nSecond);
	}
}
