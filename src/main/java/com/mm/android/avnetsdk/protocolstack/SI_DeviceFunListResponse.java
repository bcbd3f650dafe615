/*
 * Parses a device's list of supported functions. The UTF-8 text body after the 32-byte header is
 * made of name:value items separated by &&. mFunMap starts with every known name mapped to 0, and
 * each listed name with a non-empty value part is set to 1; names not in the list are ignored. A
 * body that contains Json marks the device as the higher protocol version.
 */
package com.mm.android.avnetsdk.protocolstack;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;

public class SI_DeviceFunListResponse implements IPDU {
	public boolean m_bHighVersion = false;	// 标识软件版本( 设备类型 -- VERDIONFLAG_JSON-高 ， 水星-低 )
	public boolean m_success = true;
	
	public HashMap<String, Integer> mFunMap = new HashMap<String, Integer>();
	/**
	 * Only these upper-case names are tracked; a name in the reply must equal one of them after
	 * upper-casing.
	 */
	private String[] mStrFuns = {
		"FTP", "SMTP", "NTP", "AUTOMAINTAIN", "VIDEOCOVER", "AUTOREGISTER",
		"DHCP", "UPNP", "COMMSNIFFER", "NETSNIFFER", "BURN", "VIDEOMATRIX",
		"AUDIODETECT", "STORE POSITION", "IPS SEARCH", "SNAP", "DEFAULTQUERY",
		"SHOWQUALITY", "CONFIGIMPORTEXPORT", "LOG", "SCHEDULE",
		"NWDEVTYPE", "IMPORTANTRECID", "ACFCONTROL", "ENCODE OPTION",
		"DAVINCIMODULE", "DAHUA.GPS", "DAHUA.MULTINET", "DAHUA.A4.9",
		"DAHUA.DEVICE.RECORD.GENERAL", "DAHUA_CONFIG", "HIDEFUNC",
		"DISKDAMAGELEVEL", "PLAYBACKSPEEDCONTROL", "HOLIDAYSCHEDULE",
		"INTELATMPARSER","BACKUPVIDEOEXTFORMAT",
	};

	public SI_DeviceFunListResponse() {
		
		for(int i = 0, n = mStrFuns.length; i < n; i++)
			mFunMap.put(mStrFuns[i], 0);
	}
	
	@Override
	public byte[] Serialize() {
		return null;
	}

	@Override
	public boolean Deserialize(byte[] aSerialize) {
		m_bHighVersion = false;
		if (aSerialize == null || aSerialize.length < ProtocolDefine.HEADER_SIZE) {
			m_success = false;
			return false;
		}
		int nLen = aSerialize.length;
		// A non-zero byte 16 marks the reply as failed, but the body is still parsed.
		if(aSerialize[16] != 0)
		{
			m_success = false;
		}
		
		String strContent = null;
		try {
			strContent = new String(aSerialize, 32, nLen-32, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (strContent != null && strContent.contains("Json")) {
			m_bHighVersion = true;
		}
		if (strContent != null) {
			//SupportFuncList:DxDoor&&DxDoor.Control: 1&&ControlDevice: 1&&

			String[] funs = strContent.split("&&");
			for (int j = 0; j < funs.length; j++) {
				String[] fun = funs[j].split(":");
				// Only entries with at least one colon and a non-empty second part count. For
				// example, "FTP:1" enables FTP, while "FTP" does not.
				if (fun.length > 1 && fun[1] != null && !fun[1].equals("")) {
					//强制转为大写
					//FTP 大小写通用
					String temp = fun[0].toUpperCase(Locale.US);
					if (mFunMap.containsKey(temp)) {
						mFunMap.put(temp, 1);
					}
				}
			}
		
			return true;
		}
		return true;
	}

}
