/*
 * Parses the device reply to a get-config call for a playback disclaimer. It first checks the
 * 32-byte binary header, then reads the UTF-8 JSON body that follows it into a PlayDisclaimer.
 * Byte 12 of the header is the return code, and it must be zero before the body is read. Inside
 * the JSON, result must be true, and params, params.table and a non-empty table.Contents array
 * must all be present. Any missing piece sets bRetResult to false and stops parsing. When parsing
 * succeeds, the filled object is also stored in value.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.protocolstack.entity.config.PlayDisclaimer;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayDisclaimerGetConfigResponse extends F6CommonResponse{

	public PlayDisclaimer playDisclaimer;
	/**
	 * Starts with an empty PlayDisclaimer, so the field is never null before a reply is parsed.
	 */
	public PlayDisclaimerGetConfigResponse(){
		playDisclaimer = new PlayDisclaimer();
	}
	
	@Override
	public byte[] Serialize() {
		return super.Serialize();
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		if (serialize == null || serialize.length < ProtocolDefine.HEADER_SIZE)
			return false;
		nRetCode = serialize[12];
		bOK = serialize[12] == 0;
		
		if(!bOK)
			return false;
		
		int nLen = serialize.length;
		byte[] buffer = new byte[nLen - ProtocolDefine.HEADER_SIZE];
		System.arraycopy(serialize, ProtocolDefine.HEADER_SIZE, buffer, 0, nLen - ProtocolDefine.HEADER_SIZE);
		
		try {
			String str = new String(buffer,"utf-8");
			JSONObject json = new JSONObject(str);
			this.bRetResult = json.optBoolean("result", false);
			if(!bRetResult)
				return false;

			JSONObject params = json.optJSONObject("params");
			if(params == null){
				bRetResult = false;
				return false;
			}
			// A fresh object is created here, so nothing from an earlier parse survives past this
			// point.
			playDisclaimer = new PlayDisclaimer();
			JSONObject table = params.optJSONObject("table");
			if(table == null){
				bRetResult = false;
				return false;
			}
			playDisclaimer.isEnable = table.optBoolean("Enable", false);
			
			JSONArray ContentsArray = table.optJSONArray("Contents");
			if(ContentsArray == null){
				bRetResult = false;
				return false;
			}
			
			int len = ContentsArray.length();
			if(len <= 0){
				bRetResult = false;
				return false;
			}
			// One entry per element of Contents, in array order; an element that is missing
			// becomes an empty string.
			playDisclaimer.languages = new String[len];
			for(int i=0; i<len;i++){
				playDisclaimer.languages[i] = ContentsArray.optString(i, "");
			}
			
			this.value = playDisclaimer;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return false;
	}

}
