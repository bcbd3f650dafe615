/*
 * DeviceFunListProcessor compares value with "deviceFun" to choose its answer.
 */
package com.mm.android.avnetsdk.param;

public class AV_IN_SysInfo {
	public byte nType;
	public byte nSubType;
	public Object value;
}
