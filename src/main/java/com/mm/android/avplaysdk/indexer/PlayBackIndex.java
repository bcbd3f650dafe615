package com.mm.android.avplaysdk.indexer;

/**
 * Playback buffer: frames wait here until the engine moves them to the player.
 */
public class PlayBackIndex extends Indexer {
}
