package com.mm.android.avplaysdk;

import android.view.SurfaceView;

/**
 * Message type 1 means the view has stopped showing video. nParam2 is passed through as given.
 */
public interface IViewListener {
    /**
     * @param nMsgType - 1: out of memory for the video texture, the view stops showing
     * @param nParam1 - the view
     */
    public void onViewMessage(int nMsgType, SurfaceView nParam1, int nParam2);
}
