/*
 * Contract shared by the protocol messages: Serialize returns the bytes to send, and Deserialize
 * fills fields from received bytes and reports whether it succeeded.
 */
package com.mm.android.avnetsdk.protocolstack;

public interface IPDU {
	
	public byte[] Serialize();
	
	public boolean Deserialize(byte[] serialize);

}
