/*
 * Callbacks a player reports through: playback position and finish, found record files with their
 * time span, play events, frame loss, and frame-rate, resolution and unsupported-encoding notices.
 */
package com.mm.android.avnetsdk.param;

import com.mm.android.avplaysdk.PlayEvent;

import java.util.List;

public interface IAV_PlayerEventListener {

	public int onPlayPos(AV_HANDLE handle, AV_PlayPosInfo posInfo,
			Object userdata);

	public void playBackFinish(AV_HANDLE handle);

	public void onRecordInfo(Object userdata, AV_Time startTime,
			AV_Time endTime, List<RecordFileInfo> files);

	public void onPlayEvent(AV_HANDLE handle, PlayEvent event);

	public void onFrameLost(AV_HANDLE handle);

	public void onFrameRateChange(AV_HANDLE handle, int fps);

	public void onResolutionChange(AV_HANDLE handle, int width, int height);



	public void onNotSupportedEncode(AV_HANDLE handle);

}
