/*
 * Groups a worker thread with its NIO selector, a lock object for that selector, and shared player
 * data.
 */
package com.mm.android.tplayer;

import java.nio.channels.Selector;

class ThreadInfo {
    public Selector m_selector = null;
    public Object m_selectorLock;
    public Thread m_thread = null;
    public GlobalTplayerData m_gTplayerData;

    public ThreadInfo(GlobalTplayerData g_data) {
        m_gTplayerData = g_data;
    }
}
