/*
 * Plain input: a path, a view and a listener, all null by default.
 */
package com.mm.android.avnetsdk.param;

import com.mm.android.avplaysdk.render.BasicGLSurfaceView;

public class AV_IN_PlayBackByFile {
	public String FilePath;
	public BasicGLSurfaceView playView;
	public IAV_PlayerEventListener playerEventListener;
}
