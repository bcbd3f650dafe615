package com.mm.android.avnetsdk.utilty;

/**
 * Sequence ids that match a reply to its request; unique and increasing from 1.
 */
public class SequenceHelper {
	private static int s_nID = 0;

	/**
	 * Synchronized because ++ on a static field is not atomic, so two threads never get the same
	 * id.
	 */
	public static synchronized int getNextID() {
		return ++s_nID;
	}
}
