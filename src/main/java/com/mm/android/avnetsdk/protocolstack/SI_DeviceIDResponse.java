/*
 * Reads the device ID from the reply body. It takes the bytes after the 32-byte header up to the
 * first zero byte, or all of them when there is no zero byte. These bytes are decoded with the
 * platform default charset.
 */
package com.mm.android.avnetsdk.protocolstack;

public class SI_DeviceIDResponse implements IPDU {
private String m_strDeviceID;
	
	public String getDeviceID()
	{
		return this.m_strDeviceID;
	}
	
	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] aSerialize) {
		if (aSerialize == null || aSerialize.length < ProtocolDefine.HEADER_SIZE)
			return false;
		int nLength = aSerialize.length - ProtocolDefine.HEADER_SIZE;
		int nIndex = 0;
		for(int i = 0; i < nLength; i++)
		{
			if(aSerialize[i + ProtocolDefine.HEADER_SIZE] == 0)
			{
				nIndex = i;
				break;
			}
		}
		if(nIndex == 0)
		{
			nIndex = nLength;
		}
		m_strDeviceID = new String(aSerialize, 32, nIndex);
		return true;
	}

}
