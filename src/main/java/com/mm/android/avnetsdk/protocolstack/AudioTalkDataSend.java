/*
 * Frames one chunk of talk audio behind a 32-byte header.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

public class AudioTalkDataSend implements IPDU {

	public byte[] m_audioBuf = null;
	public int m_nBufOffset = 0;
	public int m_nBufLen = 0;
	public int m_nChannel = 0;
	public int m_nEncodeType = 0;

	@Override
	public byte[] Serialize() {

		/* Header(32 bytes) + audio */
		byte[] pbBuf = new byte[32 + m_nBufLen];
		pbBuf[0] = (byte) 0x1e;
		ExtByte.DWORD(pbBuf, 4, m_nBufLen);
		// The channel is written as given, without the +1 that AudioTalkDataRequest adds.
		pbBuf[8] = (byte) m_nChannel;
		pbBuf[12] = (byte) m_nEncodeType;
		// Offset plus length must fit in m_audioBuf, else arraycopy throws; 320 audio bytes give a
		// 352-byte packet.
		System.arraycopy(m_audioBuf, m_nBufOffset, pbBuf, 32, m_nBufLen);
		return pbBuf;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
