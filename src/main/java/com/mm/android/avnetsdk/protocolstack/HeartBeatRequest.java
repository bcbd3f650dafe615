/*
 * Builds a header-sized packet in which only byte 0 is set.
 */
package com.mm.android.avnetsdk.protocolstack;

public class HeartBeatRequest implements IPDU {

	@Override
	public byte[] Serialize() {
		byte[] byRet = new byte[ProtocolDefine.HEADER_SIZE];
		byRet[0] = (byte)0xa1;
		return byRet;
	}

	@Override
	public boolean Deserialize(byte[] aSerialize) {
		return false;
	}
}
