/*
 * Parses the text reply to SMReceiverGetRequest. The reply is CRLF-separated key:value lines after
 * the 32-byte header, and the lines are read by position, not by key. The fourth line holds the
 * result. Only when that result is OK are the fifth to seventh lines read as enable, type and
 * title, and every later line as one receiver number.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.io.UnsupportedEncodingException;

public class SMReceiverGetResponse implements IPDU {

	public String[] m_mobileNumbers = null;
	public int m_enable = 0;
	public int m_type = 1;
	public String m_title = null;
	public String m_result = null;
	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] aSerialize) {
		if (aSerialize == null || aSerialize.length < ProtocolDefine.HEADER_SIZE)
			return false;
		String strContent = null;
		try {
			strContent = new String(aSerialize, 32, aSerialize.length - 32, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		String[] strPairs = strContent.split("\r\n");
		if (strPairs.length < 4)
			return false;
		m_result = pairValue(strPairs[3]);
		if (m_result == null)
			return false;
		// A non-OK result is still a valid reply: m_result holds it, and the other fields keep
		// their defaults.
		if (!m_result.equals("OK"))
			return true;
		if (strPairs.length < 7)
			return false;
		String strEnable = pairValue(strPairs[4]);
		String strType = pairValue(strPairs[5]);
		if (strEnable == null || strType == null)
			return false;
		try {
			m_enable = Integer.parseInt(strEnable);
			m_type = Integer.parseInt(strType);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
		String[] strTemp = (strPairs[6].split(":"));
		// With no colon on the title line, the title becomes an empty string rather than null.
		m_title = strTemp.length > 1 ? strTemp[1] : "";
		int nReceiverStartIndex = 7;
		if (strPairs.length > nReceiverStartIndex) {
			int receiverCount = strPairs.length - nReceiverStartIndex;
			m_mobileNumbers = new String[receiverCount];
			for (int i = 0; i < receiverCount; i++) {
				String strNumber = pairValue(strPairs[nReceiverStartIndex + i]);
				m_mobileNumbers[i] = strNumber != null ? strNumber : "";
			}
		}
		
		return true;
	}

	/**
	 * Returns the text between the first and second colon, or null when there is no colon. For
	 * example, Type:1 gives 1.
	 */
	private static String pairValue(String pair) {
		String[] kv = pair.split(":");
		return kv.length > 1 ? kv[1] : null;
	}

}
