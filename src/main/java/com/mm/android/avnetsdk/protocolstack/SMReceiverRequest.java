/*
 * Builds the text request that sets the mobile event-message configuration. The body has
 * transaction ID, method, parameter name, enable, type and title lines, then one Receivers line
 * for each mobile number. It is encoded as UTF-8 after a 32-byte header with command 0xf4 and the
 * body length at offset 4.
 */
package com.mm.android.avnetsdk.protocolstack;

import android.util.Log;

import com.mm.android.avnetsdk.utilty.ExtByte;
import com.mm.android.avnetsdk.utilty.SequenceHelper;

import java.io.UnsupportedEncodingException;

public class SMReceiverRequest implements IPDU {
	public String[] m_mobileNumbers = null;
	public int m_enable = 0;
	public int m_type = 1;
	/**
	 * The title is written with %s, so a null title is sent as the text null.
	 */
	public String m_title = null;
	@Override
	public byte[] Serialize() {
		// The transaction ID is taken from SequenceHelper.getNextID when Serialize runs; it is not
		// kept in a field.
		int transactionID = SequenceHelper.getNextID();
		String extendStr = String.format("TransactionID:%d\r\n" +
				"Method:SetParameterValues\r\n" +
				"ParameterName:Dahua.Device.Network.Mobile.EventMessageSending.Cfg\r\n" +
				"Enable:%d\r\n" +
				"Type:%d\r\n" +
				"Title:%s\r\n", transactionID, m_enable, m_type, m_title);
		
		StringBuffer receivers = new StringBuffer();
		// A null array sends no Receivers lines, while two numbers add two lines.
		if (m_mobileNumbers != null) {
			for (String mobileNumber: m_mobileNumbers)
				receivers.append("Receivers:").append(mobileNumber).append("\r\n");
		}
		extendStr += receivers.toString();
		Log.d("jhe", extendStr);
		byte[] byteExtends = null;
		try {
			byteExtends = extendStr.getBytes("utf-8");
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
