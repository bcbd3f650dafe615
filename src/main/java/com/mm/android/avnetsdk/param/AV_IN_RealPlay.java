/*
 * Read by CRealPlay: channel and sub type go into the start request, the view to the player.
 */
package com.mm.android.avnetsdk.param;

import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

public class AV_IN_RealPlay {
	public int nChannelID;
	public int nSubType;
	public IAV_PlayerEventListener playerEventListener;
	public IAV_NetWorkListener netWorkListener;
	public BasicGLSurfaceView playView;
}
