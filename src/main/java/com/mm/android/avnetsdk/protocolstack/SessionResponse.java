/*
 * Decodes the body after the 32-byte header as ISO-8859-1, splits it into CRLF lines and stores
 * each key:value pair in mMap. It returns false even after parsing, so the return value does not
 * signal success.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class SessionResponse implements IPDU {

	public HashMap<String, String> mMap = new HashMap<String, String>();

	/* (non-Javadoc)
	 * @see com.mm.android.avnetsdk.protocolstack.IPDU#Serialize()
	 */
	@Override
	public byte[] Serialize() {

		return null;
	}

	/* (non-Javadoc)
	 * @see com.mm.android.avnetsdk.protocolstack.IPDU#Deserialize(byte[])
	 */

	@Override
	public boolean Deserialize(byte[] serialize) {

		if (serialize == null || serialize.length < 32) {
			return false;
		}
		String s;
		try {
			// ISO-8859-1 maps every byte to one character, so any content decodes.
			s = new String(serialize, 32, serialize.length - 32, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		String[] ss = s.split("\r\n");
		int len = ss.length;
		for (int i = 0; i < len; i++) {
			// Only the text before the first colon and the text up to the second colon are kept,
			// so "Time:12:30" stores "12"; lines without a colon are skipped.
			String[] keyValue = ss[i].split(":");
			if (keyValue.length < 2) {
				continue;
			}
			String key = keyValue[0];
			String value = keyValue[1];
			mMap.put(key, value);
		}
		return false;
	}

}
