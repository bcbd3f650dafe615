/*
 * Holds a single string field that is null until set.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_PushAlarmStop {
	public String strRegisterID;
}
