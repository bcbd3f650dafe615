/*
 * Holds a single flag that defaults to false.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_Pause {
	public boolean bPause;
}
