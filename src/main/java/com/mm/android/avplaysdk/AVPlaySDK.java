/*
 * Static entry points of the player library, which wrap AVPlayer objects behind IPlayHandle.
 * openFile and openStream build an AVFilePlayer or an AVRealTimePlayer and hand it out only when
 * its open call succeeds. Every later call null-checks the handle, casts it back to AVPlayer and
 * lets the subclass's override do the work, so one method serves both kinds of player. Calls that
 * return boolean give false on a null handle. Audio recording is not tied to any handle and goes
 * to the VoiceIntercom singleton.
 */
package com.mm.android.avplaysdk;

import com.mm.android.audiorecord.IVoiceIntercomListener;
import com.mm.android.audiorecord.VoiceIntercom;

/**
 * The facade of the player library. Every handle is the AVPlayer it was opened as; a null handle
 * makes a call fail.
 */
public class AVPlaySDK {
    /**
     * The four enums below are only passed through openAudioRecord to VoiceIntercom.start.
     */
    public enum AUDIO_ENC_TYPE {
        AET_PCM8, AET_PCM16, AET_G711A, AET_G711U
    }

    public enum SAMPLE_PERSEC {
        SAMPLE_PERSEC_8000, SAMPLE_PERSEC_16000
    }

    public enum BIT_PERSAMPLE {
        BIT_PERSAMPLE_8, BIT_PERSAMPLE_16
    }

    public enum CHANNEL {
        CHANNEL_MONO
    }

    /**
     * Given to the AVRealTimePlayer constructor by openStream; it carries no fields here.
     */
    public static class AV_FILE_HEADER {
    }

    /**
     * AVErrorCenter keeps one static value shared by every player, so this is the latest error
     * stored by any of them, not an error for one handle.
     */
    public static int getLastError() {
        return AVErrorCenter.get();
    }

    /**
     * open a local file (.dav) to play.
     * @return the handle, null on failure
     */
    public static IPlayHandle openFile(String strFilePath, boolean bPureAudio) {
        AVFilePlayer player = new AVFilePlayer(strFilePath);
        // A file player always opens with delay 0. If open fails, the player is dropped and null
        // is returned.
        return player.open(0, bPureAudio) ? player : null;
    }

    /**
     * closeStream also uses this. For a file handle, the AVFilePlayer override first removes its
     * play group from the engine, then stops and destroys its data source.
     */
    public static void closeFile(IPlayHandle hPlayHandle) {
        if (null != hPlayHandle) {
            ((AVPlayer) hPlayHandle).close();
        }
    }

    /**
     * open a player fed by inputData.
     * @param nDelayTime - the delay time of playing
     * @param nBufSize - not used
     * @param reserved - not used
     * @return the handle, null on failure
     */
    public static IPlayHandle openStream(AV_FILE_HEADER fileHeader, int nDelayTime, int nBufSize, boolean bPureAudio,
            Object reserved) {
        // nBufSize and reserved are never read; only nDelayTime goes on to open.
        AVRealTimePlayer player = new AVRealTimePlayer(fileHeader);
        return player.open(nDelayTime, bPureAudio) ? player : null;
    }

    public static void closeStream(IPlayHandle hPlayHandle) {
        closeFile(hPlayHandle);
    }

    /**
     * For a file handle this also starts the engine and the file source, and it returns false if
     * either fails to start.
     */
    public static boolean play(IPlayHandle hPlayHandle, IPlayView playView, IPlayListener playListener) {
        return null != hPlayHandle && ((AVPlayer) hPlayHandle).play(playView, playListener);
    }

    public static boolean stop(IPlayHandle hPlayHandle) {
        return null != hPlayHandle && ((AVPlayer) hPlayHandle).stop();
    }

    public static boolean pause(IPlayHandle hPlayHandle, boolean bPause) {
        return null != hPlayHandle && ((AVPlayer) hPlayHandle).pause(bPause);
    }

    /**
     * @param nPlayTime - seconds, as ProtocolDefine.getSeconds
     */
    public static boolean setPlayPos(IPlayHandle hPlayHandle, int nPlayTime) {
        // A file handle accepts this only while it has a play group, which is after a successful
        // play and before stop or close.
        return null != hPlayHandle && ((AVPlayer) hPlayHandle).setPlayPos(nPlayTime);
    }

    public static boolean inputData(IPlayHandle hPlayHandle, byte[] streamData, int nOffset, int nDataLen) {
        return null != hPlayHandle && ((AVPlayer) hPlayHandle).inputData(streamData, nOffset, nDataLen);
    }

    public static boolean openAudio(IPlayHandle hPlayHandle) {
        return null != hPlayHandle && ((AVPlayer) hPlayHandle).openAudio();
    }

    public static boolean closeAudio(IPlayHandle hPlayHandle) {
        return null != hPlayHandle && ((AVPlayer) hPlayHandle).closeAudio();
    }

    /**
     * @param nMultiSpeed - -1 slower, 0 normal, 1 faster
     */
    public static boolean setPlaySpeed(IPlayHandle hPlayHandle, int nMultiSpeed) {
        return null != hPlayHandle && ((AVPlayer) hPlayHandle).setPlaySpeed(nMultiSpeed);
    }

    public static int getPlaySpeed(IPlayHandle hPlayHandle) {
        // Here -1 stands for a null handle.
        return null == hPlayHandle ? -1 : ((AVPlayer) hPlayHandle).getPlaySpeed();
    }

    public static void setPlayOneFrameMode(IPlayHandle hPlayHandle, boolean byFrame) {
        if (null != hPlayHandle) {
            ((AVPlayer) hPlayHandle).setPlayOneFrameMode(byFrame);
        }
    }

    public static void playOneFrame(IPlayHandle hPlayHandle) {
        if (null != hPlayHandle) {
            ((AVPlayer) hPlayHandle).playOneFrame();
        }
    }

    public static boolean snapPicture(IPlayHandle hPlayHandle, String strFileName, int nQuality) {
        return null != hPlayHandle && ((AVPlayer) hPlayHandle).snapPicture(strFileName, nQuality);
    }

    public static boolean startRecord(IPlayHandle hPlayHandle, String strFilePath) {
        return null != hPlayHandle && ((AVPlayer) hPlayHandle).startRecord(strFilePath);
    }

    public static void stopRecord(IPlayHandle hPlayHandle) {
        if (null != hPlayHandle) {
            ((AVPlayer) hPlayHandle).stopRecord();
        }
    }

    public static boolean openAudioRecord(IVoiceIntercomListener listener, SAMPLE_PERSEC eSamplePerSec,
            BIT_PERSAMPLE eBitPerSample, CHANNEL eChannel, AUDIO_ENC_TYPE eAudioEncType) {
        // Needs no open handle: microphone capture runs through the one app-wide VoiceIntercom
        // instance, which is started here and ended by closeAudioRecord.
        return VoiceIntercom.instance().start(listener, eSamplePerSec, eBitPerSample, eChannel, eAudioEncType);
    }

    public static boolean closeAudioRecord() {
        return VoiceIntercom.instance().stop();
    }
}
