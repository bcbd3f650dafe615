/*
 * Callbacks per client id for received data, reconnection, disconnection and send acknowledgement.
 */
package com.mm.android.tplayer;

public interface ITPListener {

    int onData(int iClient, byte[] data, int len);

    int onReconnect(int iClient);
    int onDisconnect(int iClient);

    int onSendDataAck(int iClient, int vorid);
}
