/*
 * Decodes the login reply into a success flag, a result code and device info; the getter returns
 * the same info object every time.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.io.UnsupportedEncodingException;

public class LoginResponse implements IPDU {

	private boolean m_bSuccess = false;
	private int m_resultCode = -1;
	private int m_isQuickConfig = 0;
	private Afk_dvrdevice_info m_stuDevInfo = new Afk_dvrdevice_info();

	public boolean isLoginSuccess() {
		return m_bSuccess;
	}

	public int getM_resultCode() {
		return m_resultCode;
	}

	public int getM_isQuickConfig() {
		return m_isQuickConfig;
	}

	public Afk_dvrdevice_info getM_stuDevInfo() {
		return m_stuDevInfo;
	}

	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] aSerialize) {
		if (aSerialize == null || aSerialize.length < ProtocolDefine.HEADER_SIZE)
			return false;
		// Byte 8 equal to 0 means success; byte 9 is masked to 0..255, while byte 13 stays signed.
		m_bSuccess = aSerialize[8] == 0;
		m_resultCode = aSerialize[9] & 0xff;
		m_stuDevInfo.channelcount = aSerialize[10] & 0xff;
		m_stuDevInfo.ispal = aSerialize[11] == 1;
		m_stuDevInfo.protocol_version = aSerialize[12] & 0xff;
		m_isQuickConfig = aSerialize[13];
		// Bytes 16..19 are copied into the existing sessionId array, which must hold at least 4
		// bytes.
		System.arraycopy(aSerialize, 16, m_stuDevInfo.sessionId, 0, 4);
		try {
			// Everything after the 32-byte header is taken as the device type text.
			m_stuDevInfo.szDevType = new String(aSerialize, 32, aSerialize.length - 32, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return true;
	}
}
