/*
 * Builds a sub-connection registration packet in one of two formats, chosen by m_nProtocolVersion.
 * Version 6 and above send a 0xf4 text request carrying the session and connection ids. Lower
 * versions send a bare 32-byte 0xf1 header. m_sessionID must hold at least four bytes before
 * Serialize is called.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SubConnRegRequest implements IPDU {

	public int m_nProtocolVersion = 5;
	public byte[] m_sessionID = null;
	public int m_nConnectID = 0;
	public int m_nChannelCount = 0;

	@Override
	public byte[] Serialize() {

		if (m_nProtocolVersion >= 6) {
			return SerializeForVersion6();
		}

		return SerializeForVersion5();
	}

	private byte[] SerializeForVersion6() {

		/* Header(32 bytes) + body */

		ByteBuffer byteBuffer = ByteBuffer.wrap(m_sessionID);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// The first four session bytes are read as a little-endian int, so {1,0,0,0} gives 1.
		int sessionId = byteBuffer.getInt(0);

		String extString = String.format(
				"TransactionID:0\r\n"
						+ "Method:GetParameterNames\r\n"
						+ "ParameterName:Dahua.Device.Network.ControlConnection.AckSubChannel\r\n"
						+ "SessionID:%d\r\n" + "ConnectionID:%d\r\n\r\n",
				sessionId, m_nConnectID);

		byte[] extData = extString.getBytes();
		int nExtLen = extData.length;
		byte[] data = new byte[32 + nExtLen];

		data[0] = (byte) 0xf4;

		ExtByte.DWORD(data, 4, nExtLen);

		System.arraycopy(extData, 0, data, 32, extData.length);

		return data;
	}

	private byte[] SerializeForVersion5() {

		/* Header(32 bytes) + body */

		byte[] data = new byte[32];

		data[0] = (byte) 0xf1;

		// The version-5 form copies the four raw session bytes to offset 8 instead of formatting
		// them as a number.
		System.arraycopy(m_sessionID, 0, data, 8, 4);

		// Byte 12 is 2 when the connect id equals the channel count and 1 otherwise, so id 4 with
		// 4 channels gives 2.
		data[12] = (byte) (m_nConnectID == m_nChannelCount ? 2 : 1);

		// Byte 13 carries the connect id as one-based.
		data[13] = (byte) (m_nConnectID + 1);

		return data;

	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}

}
