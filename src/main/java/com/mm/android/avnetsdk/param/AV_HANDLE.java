package com.mm.android.avnetsdk.param;

/**
 * Marker for the handles the SDK gives out: a login, a player, a talk, a capture or a GPS
 * subscription.
 */
public interface AV_HANDLE {
}
