/*
 * Casts the reply to SI_DeviceVersionResponse and copies its device info string into out.val. The
 * result is true only when that string is non-null; out.val is written either way.
 */
package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceVersionResponse;

public class DeviceVersionProcessor implements IInfoProcessor {

	@Override
	public boolean processPDU(IPDU rsp, AV_IN_SysInfo in, AV_OUT_SysInfo out) {
		SI_DeviceVersionResponse pdu = (SI_DeviceVersionResponse) rsp;
		out.val = pdu.m_strDeviceInfo;
		out.success = pdu.m_strDeviceInfo != null;
		return out.success;
	}
}
