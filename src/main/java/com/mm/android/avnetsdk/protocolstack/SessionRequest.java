/*
 * Builds a 0xf4 text request that adds a passive control connection. The channel id plus one is
 * its transaction ID and ConnectProtocol is 0.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

public class SessionRequest implements IPDU {

	private int mSequence;

	public SessionRequest(int channelId) {
		// Channel 0 becomes transaction ID 1.
		mSequence = channelId + 1;
	}

	/* (non-Javadoc)
	 * @see com.mm.android.avnetsdk.protocolstack.IPDU#Serialize()
	 */

	@Override
	public byte[] Serialize() {
		String extString = String.format("TransactionID:%d\r\nMethod:AddObject\r\n"
				+ "ParameterName:Dahua.Device.Network.ControlConnection.Passive\r\n"
				+ "ConnectProtocol:%d\r\n\r\n", mSequence, 0);

		// The body is ASCII text and digits, so its character count equals the byte count copied
		// below.
		int nExtLen = extString.length();
		byte[] data = new byte[32 + nExtLen];

		data[0] = (byte) 0xf4;
		System.arraycopy(extString.getBytes(), 0, data, 32, extString.length());
		ExtByte.DWORD(data, 4, nExtLen);
		return data;
	}

	/* (non-Javadoc)
	 * @see com.mm.android.avnetsdk.protocolstack.IPDU#Deserialize(byte[])
	 */
	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}

}
