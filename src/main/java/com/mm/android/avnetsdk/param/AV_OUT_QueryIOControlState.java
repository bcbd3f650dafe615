/*
 * modes starts as an empty map rather than null; the count starts at zero.
 */
package com.mm.android.avnetsdk.param;

import java.util.HashMap;

public class AV_OUT_QueryIOControlState {
	public int maxAlarmChannelCout;
	public boolean bSupportTriggerMode;
	public HashMap<Integer, Integer> modes = new HashMap<Integer, Integer>();
}
