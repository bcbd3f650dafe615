/*
 * Reads the reply to a talk request; status byte 8 equal to 0 means success.
 */
package com.mm.android.avnetsdk.protocolstack;

public class AudioTalkResponse implements IPDU {

	public boolean m_success = false;

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] pbBuf) {
		m_success = pbBuf[8] == 0;
		return m_success;
	}
}
