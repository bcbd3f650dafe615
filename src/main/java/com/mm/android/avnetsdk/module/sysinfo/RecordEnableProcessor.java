/*
 * Casts the reply to SI_RecordEnableResponse and copies m_recordEnable into out.val. A null value
 * leaves out.val null and makes both out.success and the return value false.
 */
package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_RecordEnableResponse;

public class RecordEnableProcessor implements IInfoProcessor {

	@Override
	public boolean processPDU(IPDU rsp, AV_IN_SysInfo in, AV_OUT_SysInfo out) {
		SI_RecordEnableResponse pdu = (SI_RecordEnableResponse) rsp;
		out.val = pdu.m_recordEnable;
		out.success = pdu.m_recordEnable != null;
		return out.success;
	}
}
