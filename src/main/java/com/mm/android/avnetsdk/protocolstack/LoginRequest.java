/*
 * Packs the credentials set through the setters into a login packet, with the body length in the
 * header DWORD at offset 4.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;

public class LoginRequest implements IPDU {

	public String m_strOEM;
	private String m_strUsername;
	private String m_strPassword;
	private String m_strRandom;

	public void setUsername(String strUsername) {
		m_strUsername = strUsername;
	}

	public void setPassword(String strPassword) {
		m_strPassword = strPassword;
	}

	public void setRandom(String strRandom) {
		m_strRandom = strRandom;
	}

	@Override
	public byte[] Serialize() {

		/* Header(32 bytes) + body "user&&password&&random&&oem" */
		byte[] byteExtends = null;
		String s = m_strUsername + "&&" + m_strPassword + "&&" + m_strRandom + "&&"
				+ (m_strOEM == null ? "" : m_strOEM);
		try {
			byteExtends = s.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// If encoding fails, the method returns null rather than a packet without a body.
			return null;
		}

		int nExtLen = byteExtends.length;
		byte[] byRet = new byte[32 + nExtLen];
		byRet[0] = (byte) 0xa0;
		// The packet size is 32 plus this length, which is 41 in the example above.
		ExtByte.DWORD(byRet, 4, nExtLen);
		System.arraycopy(byteExtends, 0, byRet, 32, nExtLen);
		return byRet;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
