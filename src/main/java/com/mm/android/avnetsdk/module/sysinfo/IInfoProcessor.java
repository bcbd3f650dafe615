package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;

/**
 * Copies the result of one kind of system-info reply into the output.
 */
public interface IInfoProcessor {
	/**
	 * rsp must be the implementation's own response type, or the cast throws ClassCastException.
	 */
	public boolean processPDU(IPDU rsp, AV_IN_SysInfo in, AV_OUT_SysInfo out);
}
