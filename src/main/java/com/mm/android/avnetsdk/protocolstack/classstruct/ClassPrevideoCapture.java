package com.mm.android.avnetsdk.protocolstack.classstruct;

/**
 * The highest frame rate of one image size index.
 */
public class ClassPrevideoCapture {
	/**
	 * Plain holder. Both fields stay zero until a response sets them.
	 */
	public int iCifCaps;
	public int iFrameCaps;
}
