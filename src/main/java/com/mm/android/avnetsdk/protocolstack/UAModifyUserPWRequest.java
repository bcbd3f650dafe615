/*
 * Builds a 0xa6 request whose UTF-8 body is the account name, old, new and confirm passwords
 * joined by colons. The type code sits at byte 8 and the body length at offset 4.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;

public class UAModifyUserPWRequest implements IPDU {
	
	public String accountName;
	public String oldPassword;
	public String newPassword;
	public String checkPassword;
	public int mType;
	
	public UAModifyUserPWRequest(int type) {
		mType = type;
	}
	
	@Override
	public byte[] Serialize() {

		/* Header(32 bytes) + body */
		byte[] byteExtends = null;
		// Null fields are formatted as "null", and a colon inside any value shifts the field
		// boundaries.
		String s = String.format("%s:%s:%s:%s", accountName, oldPassword, newPassword, checkPassword);

		try {
			byteExtends = s.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		int nExtLen = byteExtends.length;

		byte[] byRet = new byte[32 + nExtLen];
		byRet[0] = (byte) 0xa6;
		// Only the low 8 bits of the type are sent.
		byRet[8] = (byte) mType;

		ExtByte.DWORD(byRet, 4, nExtLen);
		System.arraycopy(byteExtends, 0, byRet, 32, nExtLen);

		return byRet;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {

		return false;
	}	

}
