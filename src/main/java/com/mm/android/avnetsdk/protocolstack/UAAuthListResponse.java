/*
 * Parses "&&"-separated authority entries from the body after the 32-byte header into per-type
 * maps. Monitor and Replay entries are keyed by zero-based channel, or by -1 when no channel is
 * given. Account entries are keyed by their second field. Each key maps to the entry's leading
 * number. A malformed entry throws and yields false, and entries parsed before it stay in the
 * maps.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.util.HashMap;
import java.util.Map;

public class UAAuthListResponse implements IPDU {
	
	@SuppressWarnings("unused")
	private static final String AUTH_FLAG_REPLAY = "Replay";
	@SuppressWarnings("unused")
	private static final String AUTH_FLAG_MONITOR = "Monitor";
	@SuppressWarnings("unused")
	private static final String AUTH_FLAG_ACCOUNT= "Account";
	/**
	 * MONITOR and REPLAY use integer channel keys, and ACCOUNT uses string keys.
	 */
	public Map<AuthType, Map<Integer, Integer>> m_mapIntAuth = new HashMap<AuthType, Map<Integer, Integer>>();
	public Map<AuthType, Map<String, Integer>> m_mapStrAuth = new HashMap<AuthType, Map<String, Integer>>();
	
	public UAAuthListResponse() {
		// Deserialize calls get on these inner maps without null checks, so they must exist before
		// parsing.
		m_mapIntAuth.put(AuthType.MONITOR, new HashMap<Integer, Integer>());
		m_mapIntAuth.put(AuthType.REPLAY, new HashMap<Integer, Integer>());
		m_mapStrAuth.put(AuthType.ACCOUNT, new HashMap<String, Integer>());
	}
	
	@Override
	public byte[] Serialize() {
		
		return null;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		
		try {
			// The body is decoded with the platform default charset.
			String strAuthList = new String(serialize, 32, serialize.length-32);
			String[] strAuthItems = strAuthList.split("&&");
			for (String strItem : strAuthItems) {
				// Tests run in the order Monitor, Replay, Account, so an entry matching several
				// words goes to the first.
				if (strItem.contains("Monitor")) {
					String[] strMonitorInfo = strItem.split(":");
					if(strItem.contains("_")){
						// "12:Monitor_3" stores channel 2 mapped to 12.
						String strChannel = strMonitorInfo[1].split("_")[1];//eg. Monitor_1
						m_mapIntAuth.get(AuthType.MONITOR).put(Integer.parseInt(strChannel)-1,Integer.parseInt(strMonitorInfo[0]));
					}else{
						// "5:Monitor" has no underscore and is stored under key -1.
						m_mapIntAuth.get(AuthType.MONITOR).put(-1,Integer.parseInt(strMonitorInfo[0]));
					}
				}else if (strItem.contains("Replay")) {
					String[] strReplayInfo = strItem.split(":");
					if(strItem.contains("_")){
						String strChannel = strReplayInfo[1].split("_")[1];//eg. Replay_1
						m_mapIntAuth.get(AuthType.REPLAY).put(Integer.parseInt(strChannel)-1,Integer.parseInt(strReplayInfo[0]));
					}else{
						m_mapIntAuth.get(AuthType.REPLAY).put(-1,Integer.parseInt(strReplayInfo[0]));
					}
				}else if(strItem.contains("Account")){
					String[] strAccountInfo = strItem.split(":");
					// The whole second field becomes the key, so "7:Account" stores "Account"
					// mapped to 7.
					m_mapStrAuth.get(AuthType.ACCOUNT).put(strAccountInfo[1], Integer.parseInt(strAccountInfo[0]));
				}
			}
			return true;
		
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
