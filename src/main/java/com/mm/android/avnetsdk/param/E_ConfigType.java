/*
 * Five configuration kinds; AV_IN_Config.type selects one.
 */
package com.mm.android.avnetsdk.param;

public enum E_ConfigType {
	NORMAL_CFG,
	CHANNEL_NAME,
	MEDIA_CAPABILITY,
	SYS_CFG,
	MMS_CFG
}
