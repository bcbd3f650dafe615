/*
 * Parses the talk property reply with the same 8-byte record layout as AudioFormatResponse but
 * keeps no separate count, so the array length serves as the count.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.param.AV_Audio_Format;

public class SI_TalkPropertyResponse implements IPDU {
	public AV_Audio_Format[] m_audioFormat = null;

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] aSerialize) {
		if (aSerialize == null || aSerialize.length < ProtocolDefine.HEADER_SIZE)
			return false;
		m_audioFormat = AudioFormatResponse.parseFormats(aSerialize);
		return true;
	}
}
