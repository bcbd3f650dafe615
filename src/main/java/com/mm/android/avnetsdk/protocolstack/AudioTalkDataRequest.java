/*
 * Builds a 32-byte packet that starts or stops talk data on one channel.
 */
package com.mm.android.avnetsdk.protocolstack;

public class AudioTalkDataRequest implements IPDU {

	public boolean m_bStart = false;
	public int m_nChannelID = 0;
	public int m_nEncodeType = 0;

	@Override
	public byte[] Serialize() {
		byte[] pbBuf = new byte[32];
		pbBuf[0] = (byte) 0x1d;
		pbBuf[8] = (byte) (m_bStart ? 1 : 0);
		// Channel IDs are 0-based here and 1-based on the wire.
		pbBuf[9] = (byte) (m_nChannelID + 1);
		pbBuf[12] = (byte) m_nEncodeType;
		return pbBuf;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
