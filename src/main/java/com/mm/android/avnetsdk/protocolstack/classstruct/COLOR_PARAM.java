/*
 * The field order differs from the wire order, which is brightness, contrast, saturation, hue.
 */
package com.mm.android.avnetsdk.protocolstack.classstruct;

public class COLOR_PARAM {
	public byte Brightness;
	public byte Contrast;
	public byte Hue;
	public byte Saturation;
}
