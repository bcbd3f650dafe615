/*
 * Pairs a start and an end value as package-visible int fields.
 */
package com.mm.android.direct.boshilite;

class ClipRect {
	public ClipRect(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	int start;
	int end;
}
