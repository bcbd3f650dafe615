package com.mm.android.avplaysdk.indexer;

/**
 * 回放缓冲: frames wait here until the engine moves them to the player.
 */
public class PlayBackIndex extends Indexer {
}
