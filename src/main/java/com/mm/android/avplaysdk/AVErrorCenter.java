package com.mm.android.avplaysdk;

/**
 * Keeps the last error of the player library for AVPlaySDK.getLastError.
 */
public class AVErrorCenter {
    /**
     * Volatile so a code put on one thread is seen by get on another. Only the latest code is
     * kept.
     */
    private static volatile int m_nLastError = 0;

    public static void put(int nErrCode) {
        m_nLastError = nErrCode;
    }

    public static int get() {
        return m_nLastError;
    }
}
