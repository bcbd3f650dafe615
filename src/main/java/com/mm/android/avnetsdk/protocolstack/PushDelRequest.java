/*
 * Builds the request that deletes a push registration from the device. The body is a JSON call to
 * configManager.deleteConfig on MobilePushNotification followed by the register ID, framed by a
 * 32-byte binary header. The same four session bytes appear twice: in the JSON as a little-endian
 * integer, and in the header unchanged.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDelRequest implements IPDU {

	public String 	m_strRegisterId;
	public byte[]	m_session;
	public int 	m_nSequenceID;
	
	public PushDelRequest(){};
	
	public PushDelRequest(String strRegisterId, byte[] pSession, int nSequenceID) {
		m_strRegisterId = strRegisterId;
		m_session = pSession;
		m_nSequenceID = nSequenceID;
	}
	
	
	@Override
	public byte[] Serialize() {
//		{
//		    "name":	"MobilePushNotification.[RegisterID]",
//		    "options":	[]
//	    }

			JSONObject delJson = new JSONObject();
			try {
				JSONObject joParams = new JSONObject();
				joParams.put("name", "MobilePushNotification." + m_strRegisterId);
				JSONArray options = new JSONArray();
				joParams.put("options", options);
			
				delJson.put("id", m_nSequenceID);
				delJson.put("method", "configManager.deleteConfig");
				delJson.put("params", joParams);
				
				// session ID 以小端序读取
				ByteBuffer buffer = ByteBuffer.wrap(m_session);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				int nSessionId = buffer.getInt(0);
				
				delJson.put("session", nSessionId);
				
			} catch (JSONException e) {
				e.printStackTrace();
				// Returns null when the JSON cannot be built, rather than a packet with an empty
				// body.
				return null;
			}
			
			byte[] byRet = null;
			try {
				byte[] byteExtends = delJson.toString().getBytes("utf-8");
				int nExtendLen = byteExtends.length;
				
				// Header layout: byte 0 is the 0xf6 command, offsets 4 and 16 both carry the body
				// length, offset 8 carries the sequence ID, and offsets 24 to 27 carry the
				// session. The UTF-8 JSON starts at offset 32.
				byRet = new byte[nExtendLen+32];
				byRet[0] = (byte)0xf6;
				ExtByte.DWORD(byRet, 4, nExtendLen);
				ExtByte.DWORD(byRet, 8, m_nSequenceID);
				
				ExtByte.DWORD(byRet, 16, nExtendLen);
				
				// 填充session ID，和返回的一致
				System.arraycopy(m_session, 0, byRet, 24, 4);
				System.arraycopy(byteExtends, 0, byRet, 32, nExtendLen);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return byRet;
	}

	@Override
	public boolean Deserialize(byte[] aSerialize) {
		return false;
	}

}
