package com.mm.android.avnetsdk.param;

/**
 * emType 1 queries alarm inputs, 2 alarm outputs and 7 the trigger modes.
 */
public class AV_IN_QueryIOControlState {
	public int emType;
}
