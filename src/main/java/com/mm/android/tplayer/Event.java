/*
 * Boolean flag that is set and reset under the object's own lock; bSet is public, so reads need
 * not take it.
 */
package com.mm.android.tplayer;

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

};
