/*
 * Callbacks for a talk session: incoming audio data with media info, and online-status changes.
 */
package com.mm.android.avnetsdk.param;

public interface IAV_AudioTalkListener {
    public int onData(AV_HANDLE handle, byte[] data, int length, int speeklen, AV_MediaInfo descinfo, Object userdata);
    
    public int onConnectStatus(AV_HANDLE handle, boolean bOnline, AV_HANDLE lPlayHandle, Object userdata);
}
