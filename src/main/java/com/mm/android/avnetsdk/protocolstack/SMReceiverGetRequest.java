/*
 * Builds a text request that asks for the mobile event-message configuration. The body is
 * key:value lines, each ending in CRLF, encoded as UTF-8 after a 32-byte header. The header has
 * command byte 0xf4 and the body length at offset 4. m_sequence fills the TransactionID line, and
 * no other header field is set.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;

public class SMReceiverGetRequest implements IPDU {
	public int m_sequence = 0;
	@Override
	public byte[] Serialize() {
		String strExt = String.format("TransactionID:%d\r\n" +
				"Method:GetParameterValues\r\n" +
				"ParameterName:Dahua.Device.Network.Mobile.EventMessageSending.Cfg\r\n", m_sequence);
		byte[] byteExtends = null;
		try {
			byteExtends = strExt.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		int nExtendLen = byteExtends.length;
		byte[] byRet = new byte[nExtendLen+32];
		byRet[0] = (byte)0xf4;
		ExtByte.DWORD(byRet, 4, nExtendLen);
		
		System.arraycopy(byteExtends, 0, byRet, 32, nExtendLen);
		
		return byRet;
	}

	@Override
	public boolean Deserialize(byte[] aSerialize) {
		return false;
	}

}
