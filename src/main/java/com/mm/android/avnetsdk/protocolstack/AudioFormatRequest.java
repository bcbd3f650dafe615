/*
 * Builds a header-only request in which byte 0 carries the command code and byte 8 selects the
 * system info type.
 */
package com.mm.android.avnetsdk.protocolstack;

public class AudioFormatRequest implements IPDU {

	@Override
	public byte[] Serialize() {
		// Talk formats are system info type 0x0A.
		byte[] byRet = new byte[ProtocolDefine.HEADER_SIZE];
		byRet[0] = (byte)0xa4;
		byRet[8] = (byte)0x0a;
		return byRet;
	}

	@Override
	public boolean Deserialize(byte[] aSerialize) {
		return false;
	}
}
