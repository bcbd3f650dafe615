/*
 * Holds the file path that CRealPlay.startRecord passes to the player.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_StartRecord {
	public String filePath;
}
