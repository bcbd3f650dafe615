package com.mm.android.avnetsdk.param;

import java.util.HashMap;

/**
 * nVideoStandard is 0 for PAL and 1 for NTSC. channelType maps a channel to its PTZ protocol name.
 */
public class AV_OUT_Login {
	public AV_Login_ErrorCode emErrorCode;
	public int nProtocolVersion;
	public String strDeviceType;
	public int nVideoStandard;
	public int nChannelCount;
	public HashMap<Integer, String> channelType;
}
