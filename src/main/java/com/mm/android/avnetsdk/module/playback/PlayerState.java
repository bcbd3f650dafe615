/*
 * Names the three states a playback can be in: stopped, playing and paused.
 */
package com.mm.android.avnetsdk.module.playback;

public enum PlayerState {
	Stop,
	Playing,
	Pause
}
