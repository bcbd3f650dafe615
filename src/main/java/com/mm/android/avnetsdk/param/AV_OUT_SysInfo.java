/*
 * Each IInfoProcessor writes its reply value to val and its outcome to success.
 */
package com.mm.android.avnetsdk.param;

public class AV_OUT_SysInfo {
	public Object val;
	public boolean success;
}
