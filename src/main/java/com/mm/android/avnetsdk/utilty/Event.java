package com.mm.android.avnetsdk.utilty;

/**
 * A flag that waiters also use as their monitor: they wait on it and test bSet afterwards.
 */
public class Event {
	public boolean bSet = false;

	public Event(boolean bIsSet) {
		synchronized (this) {
			this.bSet = bIsSet;
		}
	}

	public void setEvent() {
		synchronized (this) {
			this.bSet = true;
		}
	}

	public void resetEvent() {
		synchronized (this) {
			this.bSet = false;
		}
	}
}
