package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_DeviceFunListResponse;

/**
 * Always returns true; whether the reply was valid travels only in out.success. Any other
 * in.value, null included, gets the JSON flag.
 */
public class DeviceFunListProcessor implements IInfoProcessor {

	@Override
	public boolean processPDU(IPDU rsp, AV_IN_SysInfo in, AV_OUT_SysInfo out) {
		SI_DeviceFunListResponse pdu = (SI_DeviceFunListResponse) rsp;
		// "deviceFun" asks for the function map; otherwise the answer is whether the device speaks JSON.
		if ("deviceFun".equals(in.value)) {
			out.val = pdu.mFunMap;
		} else {
			out.val = Boolean.valueOf(pdu.m_bHighVersion);
		}
		out.success = pdu.m_success;
		return true;
	}
}
