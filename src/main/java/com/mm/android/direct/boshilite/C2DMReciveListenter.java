package com.mm.android.direct.boshilite;

/**
 * Callback from C2DMReceiver: with the new id once registered, and with an empty string after each
 * push notification.
 */
public interface C2DMReciveListenter{
	public void getRegisiterId( String RegisiterId);
}
