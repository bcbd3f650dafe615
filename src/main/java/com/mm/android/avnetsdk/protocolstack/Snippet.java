/*
 * Declares an empty class that has no fields or methods.
 */
package com.mm.android.avnetsdk.protocolstack;

public class Snippet {

}
