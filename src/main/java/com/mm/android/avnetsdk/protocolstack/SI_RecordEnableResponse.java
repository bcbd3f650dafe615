/*
 * Copies the reply body, one record-enable flag per channel, into m_recordEnable; a header-only
 * reply gives an empty array, and a shorter one returns false.
 */
package com.mm.android.avnetsdk.protocolstack;

public class SI_RecordEnableResponse implements IPDU {
	public byte[] m_recordEnable = null;

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] aSerialize) {
		if (aSerialize == null || aSerialize.length < ProtocolDefine.HEADER_SIZE)
			return false;
		// One flag byte per channel.
		int nLen = aSerialize.length - ProtocolDefine.HEADER_SIZE;
		m_recordEnable = new byte[nLen];
		System.arraycopy(aSerialize, ProtocolDefine.HEADER_SIZE, m_recordEnable, 0, nLen);
		return true;
	}
}
