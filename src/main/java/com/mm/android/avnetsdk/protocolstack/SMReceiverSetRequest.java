/*
 * Builds a request packet for setting event-message receivers. A 32-byte header starts with 0xf4
 * and carries the body length at offset 4. The UTF-8 text body is CRLF-separated key:value lines
 * with Enable, Type, Title and one Receivers line per mobile number. Deserialize parses nothing
 * and returns false.
 */
package com.mm.android.avnetsdk.protocolstack;

import android.util.Log;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;

public class SMReceiverSetRequest implements IPDU {

	public String[] m_mobileNumbers = null;
	public int m_transactionID;
	public int m_enable = 0;
	public int m_type = 1;
	public String m_title = null;

	@Override
	public byte[] Serialize() {

		/* Header(32 bytes) + body */
		
		String head = String.format("TransactionID:%d\r\n" /*%d - transactionID */
				+ "Method:SetParameterValues\r\n"
				+ "ParameterName:Dahua.Device.Network.Mobile.EventMessageSending.Cfg\r\n" 
				+ "Enable:%d\r\n" /*%d - Enable */
				+ "Type:%d\r\n" /*%d - type*/
				+ "Title:%s\r\n", /*%s - title */
				m_transactionID,m_enable,m_type,m_title);
		
		StringBuffer numbers = new StringBuffer();
		// A null number array adds no Receivers lines, and two numbers add two lines.
		if (m_mobileNumbers!=null) {
			for (String number : m_mobileNumbers) {
				numbers.append("Receivers:").append(number).append("\r\n");
			}
		}
		
		String extString = head + numbers.toString();  
		String strTemp=head + numbers.toString();
		byte[] extData = null;
		Log.d("SMReceiverSet", strTemp);
		try {
			extData = extString.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		int nExtLen = extData.length;
		
		byte[] byRet = new byte[nExtLen + 32];

		byRet[0] = (byte) 0xf4;

		// This length counts only the text body and not the 32-byte header.
		ExtByte.DWORD(byRet, 4, nExtLen);
		
		System.arraycopy(extData, 0, byRet, 32, nExtLen);

		return byRet;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {

		return false;
	}
	

}
