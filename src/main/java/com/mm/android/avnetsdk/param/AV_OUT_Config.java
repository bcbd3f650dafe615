/*
 * Holds one untyped result value, which readers must cast.
 */
package com.mm.android.avnetsdk.param;

public class AV_OUT_Config {
	public Object value;
}
