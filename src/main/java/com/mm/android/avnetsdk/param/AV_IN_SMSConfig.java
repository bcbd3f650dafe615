/*
 * Plain input fields; mobileNumbers and title are null until set.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_SMSConfig {
	public int enable;
	public String[] mobileNumbers;
	public String title;
	public int type;
}
