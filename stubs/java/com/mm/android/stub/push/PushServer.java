// Stands in for the C2DM/GCM push service: answers an app's REGISTER with a registration id and delivers a recorder's alarms to it as RECEIVE broadcasts.
package com.mm.android.stub.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The push service keeps the package of each id it gave out. The phone's side (starting the
 * REGISTER service, running the app's C2DM service) is the host's: under Robolectric the test's
 * TestPush hands REGISTER here and runs C2DMReceiver.
 */
public class PushServer {
	public static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Context mContext;
	private final Map<String, String> mApps = new HashMap<String, String>();
	private int mNextId = 1;

	public PushServer(Context context) {
		mContext = context;
	}

	/** Answers a REGISTER intent (extras "app", "sender") with a REGISTRATION broadcast; returns the new id. */
	public synchronized String register(Intent register) {
		PendingIntent app = (PendingIntent) register.getParcelableExtra("app");
		String pkg = app.getCreatorPackage();
		String id = "standin-" + register.getStringExtra("sender") + "-" + mNextId++;
		mApps.put(id, pkg);
		mContext.sendBroadcast(new Intent(REGISTRATION).addCategory(pkg).setPackage(pkg).putExtra("registration_id", id));
		return id;
	}

	/**
	 * Delivers one alarm a recorder sends for registerId as the extra msg
	 * "devName::devId::channel::code::yyyy-MM-dd HH:mm:ss"; false for an id it never gave out.
	 */
	public synchronized boolean send(String registerId, String devName, String devId, String code, int channel, long time) {
		String pkg = mApps.get(registerId);
		if (pkg == null) {
			return false;
		}
		String msg = devName + "::" + devId + "::" + channel + "::" + code + "::"
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
		mContext.sendBroadcast(new Intent(RECEIVE).addCategory(pkg).setPackage(pkg).putExtra("msg", msg));
		return true;
	}
}
