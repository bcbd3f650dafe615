/*
 * Casts the reply to SI_TalkPropertyResponse and copies its audio format into out.val. The method
 * succeeds only when that format is non-null, and it records the same flag in out.success.
 */
package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_TalkPropertyResponse;

public class TalkPropertyProcessor implements IInfoProcessor {

	@Override
	public boolean processPDU(IPDU rsp, AV_IN_SysInfo in, AV_OUT_SysInfo out) {
		SI_TalkPropertyResponse pdu = (SI_TalkPropertyResponse) rsp;
		out.val = pdu.m_audioFormat;
		out.success = pdu.m_audioFormat != null;
		return out.success;
	}
}
