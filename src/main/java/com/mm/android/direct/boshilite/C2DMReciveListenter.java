package com.mm.android.direct.boshilite;

/**
 * Callback from C2DMReceiver, which calls it with an empty string after each push notification.
 */
public interface C2DMReciveListenter{
	public void getRegisiterId( String RegisiterId);
}
