/*
 * Plain input; states is null until the caller supplies a map.
 */
package com.mm.android.avnetsdk.param;

import java.util.HashMap;

public class AV_IN_IOControl {
	public int emType;
	public HashMap<Integer, Integer> states;
}
