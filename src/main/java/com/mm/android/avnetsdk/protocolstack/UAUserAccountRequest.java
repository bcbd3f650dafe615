/*
 * Builds a header-sized request whose only set byte is the command byte 0xa9.
 */
package com.mm.android.avnetsdk.protocolstack;

public class UAUserAccountRequest implements IPDU {

	@Override
	public byte[] Serialize() {
		byte[] byRet = new byte[ProtocolDefine.HEADER_SIZE];
		byRet[0] = (byte) 0xa9;
		return byRet;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
