/*
 * Builds a 32-byte, header-only request with command byte 0xa4. It carries m_nType at byte 8 and
 * m_nSubType at byte 12; when the type is 4, the subtype byte is forced to 0xff.
 */
package com.mm.android.avnetsdk.protocolstack;

public class SI_SystemInfoGetRequest implements IPDU {
	public byte m_nType;
	public byte m_nSubType;
	
	@Override
	public byte[] Serialize() {
		byte[] byRet = new byte[ProtocolDefine.HEADER_SIZE];
		byRet[0] = (byte)0xa4;
		byRet[8] = m_nType;
		byRet[12] = m_nSubType;
		if(m_nType == 4)
			byRet[12] = (byte)0xff;
		return byRet;
	}

	@Override
	public boolean Deserialize(byte[] aSerialize) {
		return false;
	}

}
