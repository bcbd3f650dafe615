/*
 * Common contract for device configuration handlers: each method takes the target device and an
 * input/output parameter pair and returns true on success.
 */
package com.mm.android.avnetsdk.module.config;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Config;

public interface IConfig {
	boolean setConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam);
	boolean getConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam);
	boolean delConfig(CDevice device, AV_IN_Config inParam, AV_OUT_Config outParam);
}
