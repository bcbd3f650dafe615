/*
 * Plain input: a name, a channel number and a byte buffer.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_NewConfig {
	public String strCfgName;
	public int nChannelID;
	public byte[] setBuffer;
}
