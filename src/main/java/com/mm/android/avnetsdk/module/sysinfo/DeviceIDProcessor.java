/*
 * Casts the reply to SI_DeviceIDResponse and stores getDeviceID in out.val. Success, returned and
 * stored, means that id was non-null; otherwise out.val holds null.
 */
package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceIDResponse;

public class DeviceIDProcessor implements IInfoProcessor {

	@Override
	public boolean processPDU(IPDU rsp, AV_IN_SysInfo in, AV_OUT_SysInfo out) {
		SI_DeviceIDResponse pdu = (SI_DeviceIDResponse) rsp;
		out.val = pdu.getDeviceID();
		out.success = pdu.getDeviceID() != null;
		return out.success;
	}
}
