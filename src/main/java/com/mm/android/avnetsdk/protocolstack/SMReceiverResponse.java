/*
 * Reads the reply to SMReceiverRequest. The reply counts as successful when the UTF-8 body after
 * the 32-byte header contains FaultCode:OK. isOK keeps that result, and Deserialize also returns
 * it.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.io.UnsupportedEncodingException;

public class SMReceiverResponse implements IPDU {
	public boolean isOK = false;
	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] aSerialize) {
		if (aSerialize == null || aSerialize.length < ProtocolDefine.HEADER_SIZE)
			return isOK;
		try {
			String strContent = new String(aSerialize, 32, aSerialize.length - 32, "utf-8");
			if (strContent.contains("FaultCode:OK"))
				isOK = true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return isOK;
	}

}
