/*
 * Declares an empty class with no fields, methods or state.
 */
package com.mm.android.tplayer;

public class GlobalTplayerData {
}
