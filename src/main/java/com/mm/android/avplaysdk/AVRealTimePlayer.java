/*
 * Passes stream bytes to the native player opened by the base class.
 */
package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;

public class AVRealTimePlayer extends AVPlayer {
    public AVRealTimePlayer(AVPlaySDK.AV_FILE_HEADER fileHead) {
    }

    @Override
    public boolean inputData(byte[] streamData, int nOffset, int nDataLen) {
        int nRetValue = DHPlayer.inputData(m_nativePlayer, streamData, nOffset, nDataLen);
        // Only -1 means failure; any other native result counts as success.
        if (-1 == nRetValue) {
            return false;
        }

        return true;
    }
}
