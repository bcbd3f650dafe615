/*
 * Three auth kinds used by the code: monitor, replay and account.
 */
package com.mm.android.avnetsdk.protocolstack;

public enum AuthType {
	MONITOR,
	REPLAY,
	ACCOUNT
}
