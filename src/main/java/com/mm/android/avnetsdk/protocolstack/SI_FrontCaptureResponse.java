/*
 * Copies the reply body after the 32-byte header into its own array. It then passes that array and
 * its length to NativeProtocolHelper, and keeps the returned capture entries in m_frontCapture.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.protocolstack.classstruct.ClassPrevideoCapture;

public class SI_FrontCaptureResponse implements IPDU {
	public ClassPrevideoCapture[] m_frontCapture = null;

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] aSerialize) {
		if (aSerialize == null || aSerialize.length < ProtocolDefine.HEADER_SIZE)
			return false;
		int nLen = aSerialize.length;
		byte[] N51data = new byte[nLen - 32];
		System.arraycopy(aSerialize, 32, N51data, 0, nLen - 32);
		m_frontCapture = NativeProtocolHelper.getPreCapture(N51data, N51data.length);
		return true;
	}

}
