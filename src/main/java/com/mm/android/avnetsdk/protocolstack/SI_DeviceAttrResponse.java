/*
 * Passes the whole reply to NativeProtocolHelper, which decodes the device attributes starting at
 * offset 32, past the binary header. Deserialize returns true in every case.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevATTR;

public class SI_DeviceAttrResponse implements IPDU {

	public ClassDevATTR mDevAttr = null;
	public SI_DeviceAttrResponse() {
	}
	
	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] aSerialize) {
		mDevAttr = NativeProtocolHelper.getClassDevATTR(aSerialize, 32);
		return true;
	}

}
