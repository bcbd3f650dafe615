/*
 * Holds the two colour blocks of one channel as getConfigColor fills them.
 */
package com.mm.android.avnetsdk.protocolstack.classstruct;

public class CONFIG_COLOR {
	public COLOR_PARAM[] Color;
}
