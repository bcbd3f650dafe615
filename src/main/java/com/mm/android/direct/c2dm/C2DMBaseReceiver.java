/*
 * Routes the two push-service intents by action on the IntentService worker thread. Registration
 * callbacks first update or clear the stored id through C2DMessaging, then call onUnregistered,
 * onError or onRegistered, so a callback already sees the new stored state. Received messages go
 * to the subclass's onMessage unchanged. runIntentInService readdresses a broadcast intent to the
 * service class named in the class comment, so the application must declare a service under
 * exactly that name.
 */
package com.mm.android.direct.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

/**
 * Handles the REGISTRATION and RECEIVE intents that C2DMBroadcastReceiver hands over, on the
 * service's worker thread. The application's subclass is <package>.C2DMReceiver.
 */
public abstract class C2DMBaseReceiver extends IntentService {
	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	private static final String TAG = "C2DM";

	/**
	 * IntentService uses this string as the name of its worker thread; nothing here sends it
	 * anywhere.
	 */
	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	public void onRegistered(Context context, String registrationId) throws IOException {
	}

	public void onUnregistered(Context context) {
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		// An intent with any other action is dropped without a callback.
		if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
			handleRegistration(context, intent);
		} else if (C2DM_INTENT.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}

	/** Starts the application's C2DMReceiver service with the intent. */
	static void runIntentInService(Context context, Intent intent) {
		// setClassName makes the intent explicit but keeps its action and extras, which
		// onHandleIntent then dispatches on.
		intent.setClassName(context, context.getPackageName() + ".C2DMReceiver");
		context.startService(intent);
	}

	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		// The unregistered extra takes precedence: when it is present, error and registration_id
		// are ignored.
		if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
			C2DMessaging.clearRegistrationId(context);
			onUnregistered(context);
		} else if (error != null) {
			Log.e(TAG, "Registration error " + error);
			C2DMessaging.clearRegistrationId(context);
			onError(context, error);
		} else {
			C2DMessaging.setRegistrationId(context, registrationId);
			try {
				// An IOException from the subclass is only logged, and the id stays stored.
				onRegistered(context, registrationId);
			} catch (IOException e) {
				Log.e(TAG, "Registration error " + e.getMessage());
			}
		}
	}
}
