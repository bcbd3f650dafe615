/*
 * Builds a 32-byte logout packet carrying the 4-byte session ID at bytes 8..11; if none is set,
 * those bytes stay zero.
 */
package com.mm.android.avnetsdk.protocolstack;

public class LogoutRequest implements IPDU {

	private byte[] m_sessionID = null;

	public void setSessionId(byte[] sessionId) {
		m_sessionID = sessionId;
	}

	@Override
	public byte[] Serialize() {
		byte[] data = new byte[32];
		data[0] = (byte) 0x0a;
		if (m_sessionID != null) {
			System.arraycopy(m_sessionID, 0, data, 8, 4);
		}
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
