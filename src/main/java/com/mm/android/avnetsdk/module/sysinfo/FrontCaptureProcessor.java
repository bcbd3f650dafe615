/*
 * Casts the reply to SI_FrontCaptureResponse and copies m_frontCapture into out.val. out.success,
 * which is also returned, is true exactly when that value is non-null.
 */
package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_FrontCaptureResponse;

public class FrontCaptureProcessor implements IInfoProcessor {

	@Override
	public boolean processPDU(IPDU rsp, AV_IN_SysInfo in, AV_OUT_SysInfo out) {
		SI_FrontCaptureResponse pdu = (SI_FrontCaptureResponse) rsp;
		out.val = pdu.m_frontCapture;
		out.success = pdu.m_frontCapture != null;
		return out.success;
	}
}
