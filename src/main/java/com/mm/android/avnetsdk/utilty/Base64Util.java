package com.mm.android.avnetsdk.utilty;

import android.util.Base64;

public class Base64Util {

	/** Standard Base64 on one line, as HTTP Basic auth needs. */
	public static String encode(byte[] data) {
		// NO_WRAP leaves out the line breaks that DEFAULT inserts every 76 characters.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
