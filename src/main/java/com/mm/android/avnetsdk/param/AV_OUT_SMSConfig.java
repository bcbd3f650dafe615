/*
 * Holds one success flag, false until set.
 */
package com.mm.android.avnetsdk.param;

public class AV_OUT_SMSConfig {
	public boolean success;
}
