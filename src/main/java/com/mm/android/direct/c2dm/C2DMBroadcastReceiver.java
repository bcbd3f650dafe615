package com.mm.android.direct.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's REGISTRATION and RECEIVE broadcasts and hands them to the
 * application's C2DMReceiver service.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Final, and does no work itself: everything runs in the C2DMReceiver service, off the main
	 * thread.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		C2DMBaseReceiver.runIntentInService(context, intent);
	}
}
