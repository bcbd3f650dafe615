/*
 * Builds a header-sized request whose only set byte is the command byte 0xa7.
 */
package com.mm.android.avnetsdk.protocolstack;

public class UAAuthListRequest implements IPDU {

	@Override
	public byte[] Serialize() {
		byte[] byRet = new byte[ProtocolDefine.HEADER_SIZE];
		byRet[0] = (byte) 0xa7;
		return byRet;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
