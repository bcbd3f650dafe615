/*
 * Builds the request that registers an Android push subscription on the device through
 * configManager.setConfig on MobilePushNotification. The inner server-info object holds the
 * validity period, the auth and push server addresses, the account credentials, and the device
 * name and ID. It also holds one Subscribes entry per key of m_pushList. That object sits inside
 * table under the register ID, and table sits inside params with name and channel. The finished
 * JSON is UTF-8 encoded behind the same 32-byte 0xf6 header that PushDelRequest uses. The session
 * bytes go both into the header and, read little-endian, into the JSON.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushSetRequest implements IPDU {

	/**
	 * The constructor does not set the server addresses and ports or the device name and ID. If
	 * any of these is null when Serialize runs, JSONObject.put drops that key instead of writing
	 * it.
	 */
	public String m_strAuthServerAddr;
	public int m_nAuthServerPort;
	public String m_strPushServerAddr;
	public int m_nPushServerPort;
	public String m_strDevName;
	public String m_strDevID;
	public byte[]	m_session;
	public String m_registerId;
	public long m_periodOfValidity;
	public String m_email;
	public String m_passWord;
	/**
	 * Maps each alarm code to the channel indexes it applies to. The constructor replaces this
	 * default map with its argument, and Serialize iterates over it, so it must not be null.
	 */
	public HashMap<String, ArrayList<Integer>> m_pushList = new HashMap<String, ArrayList<Integer>>();
	public int 	m_nSequenceID;


	public PushSetRequest(){};
	public PushSetRequest(String regsiterId, long time, String email, String passWord, 
			HashMap<String, ArrayList<Integer>> map,int nSequenceID, byte[] session) {
		m_nSequenceID = nSequenceID;
		m_session = session;
		m_registerId = regsiterId;
		m_periodOfValidity = time;
		m_email = email;
		m_passWord = passWord;
		m_pushList = map;
	}

	@SuppressWarnings("unchecked")
	@Override
	public byte[] Serialize() {
		JSONObject PushNotification;
		try {
			// 内层
			//过期时间 认证服务器的ip和端口，以及第三方服务器的ip和端口
			JSONObject serverInfo = new JSONObject();
			serverInfo.put("ServerType", "Android");
			serverInfo.put("PeriodOfValidity", m_periodOfValidity);
			serverInfo.put("AuthServerAddr", m_strAuthServerAddr);
			serverInfo.put("AuthServerPort", m_nAuthServerPort);
			serverInfo.put("PushServerAddr", m_strPushServerAddr);
			serverInfo.put("PushServerPort", m_nPushServerPort);
			//邮箱和密码
			serverInfo.put("User", m_email);
			serverInfo.put("Password", m_passWord);
			//证书、加密串儿填空
			serverInfo.put("Certificate", "");
			serverInfo.put("SecretKey", "");
			serverInfo.put("DevName",m_strDevName);
			serverInfo.put("DevID", m_strDevID);
			
			JSONArray subScribes = new JSONArray();
			
			// 关注报警类型
			Set set = m_pushList.entrySet();
			Iterator iterator = set.iterator(); 
			while(iterator.hasNext()){
			    Map.Entry<String, ArrayList<Integer>> mapentry = (Map.Entry<String, ArrayList<Integer>>)iterator.next();
			    JSONObject code = new JSONObject();
				code.put("Code", mapentry.getKey());
				
				// A null index list makes put remove the key, so that Code object is sent with no
				// Indexs member.
				if(mapentry.getValue() == null){
					code.put("Indexs", null);
				}else{
					JSONArray jsonArray=new JSONArray(mapentry.getValue());
					code.put("Indexs", jsonArray);
				}
				subScribes.put(code);
			}
			
			serverInfo.put("Subscribes", subScribes);
			
			
			JSONObject joTable = new JSONObject();
			joTable.put(m_registerId, serverInfo);
			
			JSONObject joParams = new JSONObject();
			joParams.put("table", joTable);
			joParams.put("name", "MobilePushNotification");
			joParams.put("channel", -1);
			// m_session must hold at least four bytes, both for getInt here and for the header
			// copy further down.
			ByteBuffer buffer = ByteBuffer.wrap(m_session);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			int nSessionId = buffer.getInt(0);
			
			// 外层
			PushNotification = new JSONObject();
			PushNotification.put("params", joParams);
			PushNotification.put("method", "configManager.setConfig");
			PushNotification.put("id", m_nSequenceID);
			PushNotification.put("session", nSessionId);

		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSON error gives null instead of a partly built packet.
			return null;
		}
		byte[] byRet = null;
		try {
			String strPush = PushNotification.toString();
			byte[] byteExtends = strPush.getBytes("utf-8");
			int nExtendLen = byteExtends.length;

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
