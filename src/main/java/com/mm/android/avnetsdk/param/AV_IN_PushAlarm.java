package com.mm.android.avnetsdk.param;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * nPeriodOfValidity is in seconds. mapPushList maps an event code to its channels.
 */
public class AV_IN_PushAlarm {
	public String strRegisterId;
	public String strDeveloperEmail;
	public String strDeveloperPassword;
	public String strAuthServerAddress;
	public String strPushServerAddress;
	public String strDevName;
	public String strDevID;
	public long nPeriodOfValidity;
	public int nAuthServerPort;
	public int nPushServerPort;
	public HashMap<String, ArrayList<Integer>> mapPushList;
}
