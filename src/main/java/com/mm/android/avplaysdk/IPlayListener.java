package com.mm.android.avplaysdk;

/**
 * Callbacks come from player callbacks and may run on a native thread or the timer thread.
 */
public interface IPlayListener {
    /**
     * call back when decode a frame, can't be block!
     *
     * @param playHandle - the handle of playsdk
     * @param nTotalSize - total size of playing
     * @param nPlayTime - current playing time
     * @param nCurPos - current position of the video
     */
    public int onPlayPosition(IPlayHandle playHandle, int nTotalSize, int nPlayTime, int nCurPos);

    /**
     * call back when playing lost frame, can't be block!
     *
     * @param playHandle - the handle of playsdk
     */
    public int onLostFrame(IPlayHandle playHandle);

    /**
     * call back when playing not supported stream, can't be block!
     *
     * @param playHandle - the handle of playsdk
     */
    public int onNotSupportStream(IPlayHandle playHandle);

    /**
     * call back when playing status changed, can't be block!
     *
     * @param playEvent - {@link PlayEvent}
     */
    public int onPlayStatus(PlayEvent playEvent);

    /**
     * call back when the resolution changed, can't be block!
     *
     * @param playHandle - the handle of playsdk
     * @param nWidth - the width of video
     * @param nHeight - the height of video
     */
    public int onSolutionChanged(IPlayHandle playHandle, int nWidth, int nHeight);
}
