package com.mm.android.avplaysdk;

/**
 * The defaults describe an ordinary event: card not full, audio supported, I-frames present.
 */
public class PlayEvent {
    public boolean SDCardFull = false;
    public boolean NotSupportAudioFormat = false;
    /**
     * Set only by the file source once indexing ends; other events must not look like a file
     * without I-frames (size <= 0).
     */
    public int IFrameListSize = 1;
}
