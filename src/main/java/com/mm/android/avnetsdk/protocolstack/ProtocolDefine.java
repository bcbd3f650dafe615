/*
 * Converts between AV_Time field values and epoch seconds, and compares or subtracts AV_Time
 * values, all in the default time zone. AV_Time months run 1 to 12, while Calendar and Date months
 * run 0 to 11, which is why the code adds or subtracts 1 when it converts.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.param.AV_Time;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ProtocolDefine {
	/**
	 * Size of the binary header in front of the payload; the response parsers start reading the
	 * body at this offset.
	 */
	public static final int HEADER_SIZE = 32;
	/** 获得秒数 */
	public static long getSeconds(AV_Time hmsTime) {
		Calendar cal = new GregorianCalendar(TimeZone.getDefault());
		cal.set(hmsTime.nYear,  hmsTime.nMonth-1, hmsTime.nDay,
				hmsTime.nHour, hmsTime.nMinute, hmsTime.nSecond);
		// cal.set keeps the milliseconds of the current time. Dividing by 1000 drops them, so only
		// whole seconds are returned.
		long nSeconds = cal.getTime().getTime() / 1000;
		return nSeconds;
	}

	/** 根据秒数获得AV_Time */
	public static AV_Time getAV_Time(long nSeconds) {
		// Calendar.getInstance uses the default time zone, the same one getSeconds uses, so the
		// two methods undo each other. The milliseconds field of the result is always 0.
		Calendar time = Calendar.getInstance();
		nSeconds *= 1000; // 转化为毫秒数
		time.setTimeInMillis(nSeconds);
		AV_Time hmsTime =  new AV_Time(time.get(Calendar.YEAR),
				time.get(Calendar.MONTH) + 1,
				time.get(Calendar.DAY_OF_MONTH),
				time.get(Calendar.HOUR_OF_DAY),
				time.get(Calendar.MINUTE),
				time.get(Calendar.SECOND), 
				0);
		
		return hmsTime;
	}

	/** 取最大时间 */
	public static AV_Time timeMax(AV_Time time1, AV_Time time2) {
		// On a tie timeCmp gives 0, so time2 is returned; timeMin below also returns time2 on a
		// tie.
		return (timeCmp(time1, time2) > 0) ? time1 : time2;
	}
	
	/** 取最小时间 */
	public static AV_Time timeMin(AV_Time time1, AV_Time time2) {
		return (timeCmp(time1, time2) < 0) ? time1 : time2;
	}

	/**
	 * @param time1
	 * @param time2
	 * @return 取值范围: -1、0、1
	 */
	public static int timeCmp(AV_Time time1, AV_Time time2)	{
		// Fields are compared from year down to second, and the first field that differs decides.
		// For example, with the same year and month, day 5 against day 3 gives 1 without looking
		// at the hours.
		return (time1.nYear != time2.nYear)	? (time1.nYear > time2.nYear ? 1 : -1) 
				: (time1.nMonth != time2.nMonth) ? (time1.nMonth > time2.nMonth ? 1 : -1) 
				: (time1.nDay != time2.nDay)		? (time1.nDay > time2.nDay ? 1 : -1) 
				: (time1.nHour != time2.nHour)		? (time1.nHour > time2.nHour ? 1 : -1) 
				: (time1.nMinute != time2.nMinute) ? (time1.nMinute > time2.nMinute ? 1: -1) 
				: (time1.nSecond != time2.nSecond) ? (time1.nSecond > time2.nSecond ? 1: -1) 
				: 0;
	}

	/**
	 * @param time1
	 * @param time2
	 * @return time1-time2表示的时间差 单位秒
	 */
	@SuppressWarnings("deprecation")
	public static int getDifSeconds(AV_Time time1, AV_Time time2) {
		Date date1 = new Date(time1.nYear,time1.nMonth-1,time1.nDay,time1.nHour,time1.nMinute,time1.nSecond);
		Date date2 = new Date(time2.nYear,time2.nMonth-1,time2.nDay,time2.nHour,time2.nMinute,time2.nSecond);
		// Both dates are built in local time from the same kind of fields, so the millisecond
		// difference divided by 1000 is the gap in seconds. For example, 10:00:30 minus 10:00:00
		// on the same day gives 30, and the reverse order gives -30.
		return (int)((date1.getTime()-date2.getTime())/1000);
	}
	
	
}
