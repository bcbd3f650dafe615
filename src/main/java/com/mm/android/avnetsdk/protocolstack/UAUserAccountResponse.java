/*
 * Parses "&&"-separated user records from the body after the 32-byte header, decoded with the
 * default charset. Each record is split on colons, and its second field, the name, is mapped to
 * the integers in its comma-separated fifth field.
 */
package com.mm.android.avnetsdk.protocolstack;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UAUserAccountResponse implements IPDU {

	public Map<String, List<Integer>> mMapAllUser = new HashMap<String, List<Integer>>();
	public UAUserAccountResponse(){}
	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		Log.d("permission", "get UserAccount");
		
		try {
			String strUser = new String(serialize, 32, serialize.length - 32);
			String[] allUser = strUser.split("&&"); //secoundType:userName:passWord:Remark:list.
			for (String item : allUser) {
				String[] user_values = item.split(":");
				// A record with fewer than five fields throws, and the outer handler returns
				// false, keeping users parsed earlier.
				String strUsername = user_values[1];
				String[] strAllAuths = user_values[4].split(",");
				List<Integer> lstAuth = new LinkedList<Integer>();
				
				for(String strAuth : strAllAuths){
					// Items that are not numbers are skipped one by one, so "1, x,3" gives [1, 3].
					try {
						int auth = Integer.parseInt(strAuth.trim());
						lstAuth.add(auth);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A repeated name replaces the list stored for it earlier.
				mMapAllUser.put(strUsername, lstAuth);
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	
	

}
