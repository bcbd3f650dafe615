/*
 * Plain output fields; title and receivers stay null until filled.
 */
package com.mm.android.avnetsdk.param;

public class AV_OUT_SMSGetConfig {
	public int enable;
	public int type;
	public String title;
	public String[] receivers;
}
