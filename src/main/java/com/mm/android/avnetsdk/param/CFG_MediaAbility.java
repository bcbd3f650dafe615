/*
 * Two int fields, an info type and a channel, both zero by default.
 */
package com.mm.android.avnetsdk.param;

public class CFG_MediaAbility {
	public int nInfoType;
	public int nChannelID;
}
