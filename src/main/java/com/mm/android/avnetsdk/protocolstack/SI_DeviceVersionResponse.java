/*
 * Stores the reply body after the 32-byte header as a UTF-8 string in m_strDeviceInfo. The text is
 * kept as it is and not parsed any further.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.io.UnsupportedEncodingException;

public class SI_DeviceVersionResponse implements IPDU {
	public String m_strDeviceInfo = null;	
	
	public SI_DeviceVersionResponse()
	{
		
	}
	
	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] aSerialize) {
		if (aSerialize == null || aSerialize.length < ProtocolDefine.HEADER_SIZE)
			return false;
		int nLen = aSerialize.length;
		try {
			this.m_strDeviceInfo = new String(aSerialize, 32, nLen-32, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return false;
	}

}
