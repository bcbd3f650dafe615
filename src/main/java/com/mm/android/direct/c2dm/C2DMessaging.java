/*
 * Sends the registration request to the push service and keeps the id it returns in private
 * preferences. C2DMBaseReceiver writes and clears that id when the service's callback arrives.
 * register only starts the request and returns at once, so getRegistrationId gives "" until the
 * callback has been handled. setRegistrationId and clearRegistrationId always change the id and
 * its timestamp together.
 */
package com.mm.android.direct.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Asks the push service for a registration id and keeps the id it returns, with the time it
 * came, in the "com.google.android.c2dm" preferences.
 */
public class C2DMessaging {
	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	public static final String EXTRA_SENDER = "sender";
	public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String PREFERENCE = "com.google.android.c2dm";
	static final String REGISTRATION_KEY = "dm_registration";
	static final String TIME_KEY = "time";

	public static void register(Context context, String senderId) {
		Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
		// setPackage limits the request to the push service's package, so no other app's service
		// receives it.
		registrationIntent.setPackage(GSF_PACKAGE);
		// The push service reads the app extra as a PendingIntent; FLAG_IMMUTABLE stops its holder
		// from filling in the empty intent.
		registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
				PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		registrationIntent.putExtra(EXTRA_SENDER, senderId);
		context.startService(registrationIntent);
	}

	/** The stored registration id, "" when there is none. */
	public static String getRegistrationId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		return prefs.getString(REGISTRATION_KEY, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.putString(REGISTRATION_KEY, registrationId);
		editor.putLong(TIME_KEY, System.currentTimeMillis());
		// commit writes synchronously. From C2DMBaseReceiver this runs on the IntentService worker
		// thread, not the main thread.
		editor.commit();
	}

	static void clearRegistrationId(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
		editor.remove(REGISTRATION_KEY);
		editor.remove(TIME_KEY);
		editor.commit();
	}
}
