/*
 * Reads one value from the reply body; unlike the other replies, it needs at least one byte after
 * the header, and that byte is taken as signed.
 */
package com.mm.android.avnetsdk.protocolstack;

public class SI_VideoPropertyResponse implements IPDU {
	public Integer m_videoProperty = null;

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] aSerialize) {
		if (aSerialize == null || aSerialize.length <= ProtocolDefine.HEADER_SIZE)
			return false;
		// The first body byte is the encode capability (0..4).
		m_videoProperty = Integer.valueOf(aSerialize[ProtocolDefine.HEADER_SIZE]);
		return true;
	}
}
