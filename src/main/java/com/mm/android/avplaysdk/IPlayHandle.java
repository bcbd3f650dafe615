package com.mm.android.avplaysdk;

/**
 * The handle of a player; AVPlaySDK casts it back to the AVPlayer it was opened as.
 */
public interface IPlayHandle {
}
