/*
 * Parses the reply that lists the talk audio formats a device offers; SI_TalkPropertyResponse
 * reuses parseFormats for its own reply.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.param.AV_Audio_Format;
import com.mm.android.avnetsdk.utilty.ExtByte;

public class AudioFormatResponse implements IPDU {
	public int m_audioFormatCount = 0;
	public AV_Audio_Format[] m_audioFormat = null;

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] aSerialize) {
		// A reply shorter than the header is rejected, and both fields keep their previous values.
		if (aSerialize == null || aSerialize.length < ProtocolDefine.HEADER_SIZE)
			return false;
		m_audioFormat = parseFormats(aSerialize);
		m_audioFormatCount = m_audioFormat.length;
		return true;
	}

	/** Body: records of 8 bytes, SHORT encode type, SHORT bits per sample, DWORD samples per second. */
	static AV_Audio_Format[] parseFormats(byte[] aSerialize) {
		// Only whole records are read: a 20-byte body gives 2 formats and its last 4 bytes are
		// ignored, while an empty body gives an empty array.
		int nCount = (aSerialize.length - ProtocolDefine.HEADER_SIZE) / 8;
		AV_Audio_Format[] formats = new AV_Audio_Format[nCount];
		for (int i = 0; i < nCount; i++) {
			int nOff = ProtocolDefine.HEADER_SIZE + i * 8;
			formats[i] = new AV_Audio_Format(ExtByte.getSHORT(aSerialize, nOff),
					ExtByte.getDWORD(aSerialize, nOff + 4), ExtByte.getSHORT(aSerialize, nOff + 2));
		}
		return formats;
	}
}
