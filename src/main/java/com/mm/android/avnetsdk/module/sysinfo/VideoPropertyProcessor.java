/*
 * Casts the reply to SI_VideoPropertyResponse and copies m_videoProperty into out.val. The return
 * value equals out.success, which is true only for a non-null property.
 */
package com.mm.android.avnetsdk.module.sysinfo;

import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.IPDU;
import com.mm.android.avnetsdk.protocolstack.SI_VideoPropertyResponse;

public class VideoPropertyProcessor implements IInfoProcessor {

	@Override
	public boolean processPDU(IPDU rsp, AV_IN_SysInfo in, AV_OUT_SysInfo out) {
		SI_VideoPropertyResponse pdu = (SI_VideoPropertyResponse) rsp;
		out.val = pdu.m_videoProperty;
		out.success = pdu.m_videoProperty != null;
		return out.success;
	}
}
