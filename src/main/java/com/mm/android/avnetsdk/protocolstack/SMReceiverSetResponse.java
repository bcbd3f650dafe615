/*
 * Reads a reply by decoding the bytes after the 32-byte header as UTF-8, and sets isOK when the
 * text contains FaultCode:OK.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.io.UnsupportedEncodingException;

public class SMReceiverSetResponse implements IPDU {
	
	public boolean isOK = false;
	
	@Override
	public byte[] Serialize() {

		return null;
	}
	
	@Override
	public boolean Deserialize(byte[] serialize) {
		
		try {
			String strContent = new String(serialize, 32, serialize.length - 32, "utf-8");  
			String valild = "FaultCode:OK";
			if (strContent.contains(valild)) {
				isOK = true;
			}	
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// isOK is never reset, so a true set by an earlier call stays true.
		return isOK;
	}

}
