/*
 * Same name and channel fields as AV_IN_NewConfig, without a buffer.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_NewConfigEx {
	public String strCfgName;
	public int nChannelID;
}
