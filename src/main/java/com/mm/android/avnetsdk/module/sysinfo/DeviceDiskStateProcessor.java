/*
 * Casts the reply to SI_DeviceDiskStateResponse and copies its disk states into out.val. Both
 * out.success and the return value are true only when the states are non-null.
 */
package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceDiskStateResponse;

public class DeviceDiskStateProcessor implements IInfoProcessor {

	@Override
	public boolean processPDU(IPDU rsp, AV_IN_SysInfo in, AV_OUT_SysInfo out) {
		SI_DeviceDiskStateResponse pdu = (SI_DeviceDiskStateResponse) rsp;
		out.val = pdu.m_diskStates;
		out.success = pdu.m_diskStates != null;
		return out.success;
	}
}
