/*
 * Casts the reply to SI_DeviceAttrResponse and copies its attributes into out.val. It reports
 * success and returns true even when the attributes are null.
 */
package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceAttrResponse;

public class DeviceAttrProcessor implements IInfoProcessor {

	@Override
	public boolean processPDU(IPDU rsp, AV_IN_SysInfo in, AV_OUT_SysInfo out) {
		SI_DeviceAttrResponse pdu = (SI_DeviceAttrResponse) rsp;
		out.val = pdu.mDevAttr;
		// The callers check the attributes for null themselves.
		out.success = true;
		return true;
	}
}
