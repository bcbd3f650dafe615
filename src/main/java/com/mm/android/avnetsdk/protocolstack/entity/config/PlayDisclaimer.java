package com.mm.android.avnetsdk.protocolstack.entity.config;

/**
 * The playback disclaimer: whether it is on, and its text per language.
 */
public class PlayDisclaimer {
	public boolean isEnable;
	/**
	 * Null until filled, with one text entry per language.
	 */
	public String[] languages;
}
