package com.mm.android.avplaysdk;

import android.util.Log;

import com.mm.android.avplaysdk.nativeplayer.DHPlayer;
import com.mm.android.avplaysdk.render.AudioRender;
import com.mm.android.avplaysdk.render.IRenderListener;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * the base class of the playsdk. it contains all operations of a player.
 * @see AVRealTimePlayer
 *
 */
public abstract class AVPlayer implements IPlayHandle, IRenderListener {
    /**
     * Playback directories passed to startup are created under this base, e.g. "rec" becomes
     * "/sdcard/rec".
     */
    private static final String FILE_DIR_BASE = "/sdcard";

    /**
     * setPlaySpeed moves m_nSpeed in steps of 2, so with these bounds it only takes the values -4,
     * -2, 0, 2 and 4.
     */
    private static final int MAX_RATE = 4;
    private static final int MIN_RATE = -4;
    /**
     * engine<br>
     * The minimum buffer threshold
     */
    protected int ENGINE_MIN_THRESHOLD = 5000;                  // the minimum buffer threshold
    /**
     * Zero means no native player is open; most calls check for zero before reaching DHPlayer.
     */
    protected long m_nativePlayer = 0;                          // the native player
    private Timer m_timer = null;                               // the timer of video played
    private RenderTimerTask m_task = null;                      // the task that receive and process the timer event
    private IPlayView m_playView = null;                        // the player view
    protected IPlayListener m_playListener = null;              // the call back

    /**
     * Written only through changePlayStatus; the render timer task reads it to decide whether to
     * draw.
     */
    private PLAY_STATUS m_ePlayStatus = PLAY_STATUS.PS_INIT;
    /**
     * Base rate for the render timer; it is replaced only by a nonzero rate reported through
     * onVideoInfo.
     */
    private int m_nFrameRate = 25;                              // the frame rate
    private int m_nWidth = 0;                                   // the image width
    private int m_nHeight = 0;                                  // the image height
    /**
     * Zero is normal speed, negative values slow playback down and positive values speed it up.
     */
    private int m_nSpeed = 0;                                   // the playing speed
    private AudioRender m_audioRender = null;                   // the audio player
    /**
     * Created lazily by the first startRecord and then reused for later recordings.
     */
    private FileRecorder m_record = null;
    private boolean m_byFrame = false;                          // the flag of play by frame
    private boolean m_playSound = false;                        // the flag of the sound playing

    enum PLAY_STATUS {
        PS_INIT, PS_PLAY, PS_PAUSE, PS_STOP
    }

    /******************************************************************
     ***                       life cycle                           ***
     *****************************************************************/
    /**
     * initlizate the playsdk.
     * @param strAppPath - the direction of application.
     * @param strPlayBackDir - the direction of playback.
     * @return 0 on success, otherwise an error code
     */
    public static final int startup(String strAppPath, String strPlayBackDir) {
        // Native result -1 maps to -10, -2 maps to -11, and any other nonzero value maps to -1.
        int nRetValue = 0;
        int nInitRetValue = DHPlayer.startup(strAppPath, strPlayBackDir);
        if (nInitRetValue == 0) {
            nRetValue = 0;
        } else if ((-1) == nInitRetValue) {
            nRetValue = -10;
        } else if ((-2) == nInitRetValue) {
            nRetValue = -11;
        } else {
            nRetValue = -1;
        }
        // A failure to create the playback directory overrides even a successful native startup
        // with -1.
        if (!initPlaybackDir(strPlayBackDir)) {
            nRetValue = -1;
        }
        return nRetValue;
    }

    /**
     * The parameter is the playback directory name; it is joined to FILE_DIR_BASE, not used as a
     * full path.
     */
    private static boolean initPlaybackDir(String strAppPath) {
        String fileDir = String.format("%s/%s", FILE_DIR_BASE, strAppPath);
        File file = new File(fileDir);
        if (!file.exists()) {
            // Returns false if any part of the directory tree cannot be created.
            return file.mkdirs();
        }
        return true;
    }

    /**
     * clean up the playsdk.
     * @return the play sdk shutdown is success or not
     */
    public static final boolean cleanup() {
        return DHPlayer.cleanup();
    }

    /**
     * set the playing mode.
     * @param byFrame - false, playing by the video frame rate,
     * the decoding and rendering are processed at real-time;
     * true, playing one frame of the original video,
     * the decoding and rendering are processed when playOneFrame is called.
     */
    public void setPlayOneFrameMode(boolean byFrame) {
        m_byFrame = byFrame;
        // Frame mode turns sound off, so the audio state is reapplied before the view switches
        // mode.
        controlAudio();
        // Assumes play has already set a view; calling this before play throws
        // NullPointerException.
        m_playView.setFrameMode(byFrame);
    }

    public void playOneFrame() {
        // A frame is drawn only while playing in frame mode; in real-time mode the timer task does
        // the drawing.
        if (m_ePlayStatus == PLAY_STATUS.PS_PLAY && m_byFrame) {
            m_playView.render();
        }
    }

    /******************************************************************
     ***                       control method                       ***
     *****************************************************************/
    /**
     * open an avplay.
     * @param nDelayTime - the delay time of playing.
     * @param bPureAudio - whether play pure audio stream or not.
     * @return whether the avplay open success or not
     */
    public boolean open(int nDelayTime, boolean bPureAudio) {
        boolean bRetValue = false;
        // A zero handle means creation failed, and the player stays unopened.
        m_nativePlayer = DHPlayer.createPlayer(0, nDelayTime, bPureAudio);
        if (0 != m_nativePlayer) {
            changePlayStatus(PLAY_STATUS.PS_INIT);
            bRetValue = true;
        }
        return bRetValue;
    }

    /**
     * close the avpaly.
     */
    public void close() {
        // Clearing the sound flag stops later speed or mode changes from turning sound back on.
        m_playSound = false;
        if (0 != m_nativePlayer) {
            DHPlayer.destroyPlayer(m_nativePlayer);
            m_nativePlayer = 0;
            changePlayStatus(PLAY_STATUS.PS_INIT);
        }
    }

    /**
     * start playing the avplay.
     * @param playView - the view which the video showed on.
     * @param playListener - the event handle.
     * @return whether the playing started or not
     */
    public boolean play(IPlayView playView, IPlayListener playListener) {
        boolean bRetValue = false;
        if (0 == m_nativePlayer) {
            bRetValue = false;
        } else {
            m_playView = playView;
            m_playListener = playListener;
            DHPlayer.setRenderListener(m_nativePlayer, this);
            // The render listener is registered before native play starts, so the first callbacks
            // are not lost.
            bRetValue = DHPlayer.play(m_nativePlayer, 1000);
            if (bRetValue) {
                changePlayStatus(PLAY_STATUS.PS_PLAY);
            }
            // The view is started even if native play failed, and the timer starts at the current
            // frame rate.
            if(null != m_playView) {
                m_playView.setPlayer(this);
                m_playView.start();
                changePlaySpeed(m_nFrameRate);
            }
        }
        return bRetValue;
    }

    /**
     * stop playing.
     */
    public boolean stop() {
        boolean bRet = false;
        m_playSound = false;
        if (0 != m_nativePlayer) {
            boolean isEnable = false;
            if (null != m_playView) {
                // Forces the play status while the view is stopped; it is set to PS_STOP once
                // native stop returns.
                changePlayStatus(PLAY_STATUS.PS_PLAY);
                isEnable = m_playView.getEnableRender();
                // Rendering is turned off during the stop in frame mode or before any resolution
                // is known, then the saved setting is restored.
                if (m_byFrame || (0 == m_nWidth) || (0 == m_nHeight)) {
                    m_playView.enableRender(false);
                }
                m_playView.stop();
                if (null != m_task) {
                    m_task.cancel();
                    m_task = null;
                }
                if (null != m_timer) {
                    m_timer.cancel();
                    m_timer = null;
                }
            }
            DHPlayer.stop(m_nativePlayer);
            changePlayStatus(PLAY_STATUS.PS_STOP);
            if (null != m_playView) {
                m_playView.enableRender(isEnable);
            }
            bRet = true;
        }
        return bRet;
    }

    public boolean resetPlayer() {
        boolean bRet = false;
        if (0 == m_nativePlayer) {
            bRet = false;
        } else {
            DHPlayer.resetPlayer(m_nativePlayer);
            bRet = true;
        }
        return bRet;
    }

    /******************************************************************
     ***                media source control method                 ***
     *****************************************************************/
    /**
     * input the data to be played.
     * @param streamData - the buffer of the data need to be decode.
     * @param nOffset - the offset position of the data.
     * @param nDataLen - the length of the data.
     * @return the data of the avplay is input success or not
     */
    public boolean inputData(byte[] streamData, int nOffset, int nDataLen) {
        // The base class accepts no data; subclasses fed from a stream override this.
        return false;
    }

    /**
     * seek to.
     * @param nPlayTime - the position of playing.
     * @return whether the seek success or not
     */
    public boolean setPlayPos(int nPlayTime) {
        return true;
    }

    /******************************************************************
     ***                      play status control method            ***
     *****************************************************************/
    /**
     * pause playing.
     * @return whether the pause success or not
     */
    public boolean pause(boolean bPause) {
        // Only the status changes; the timer keeps running but the task skips rendering while
        // paused.
        changePlayStatus(bPause ? PLAY_STATUS.PS_PAUSE : PLAY_STATUS.PS_PLAY);
        return true;
    }

    /**
     * set the speed of the video playing.
     * @param nMultiSpeed - -1 slower, 0 normal, 1 faster
     * @return whether the speed is changed or not
     */
    public boolean setPlaySpeed(int nMultiSpeed) {
        boolean bRet = false;
        switch (nMultiSpeed) {
        case -1:
            // Each step changes the rate by 2: slower gives -2 then -4, and faster gives 2 then 4.
            m_nSpeed -= 2;
            break;
        case 0:
            m_nSpeed = 0;
            break;
        case 1:
            m_nSpeed += 2;
            break;
        default:
            break;
        }

        // A step past the bounds is clamped and reports false, and the timer and audio are left
        // unchanged.
        if (m_nSpeed < MIN_RATE) {
            m_nSpeed = MIN_RATE;
        } else if (m_nSpeed > MAX_RATE) {
            m_nSpeed = MAX_RATE;
        } else {
            // Sound plays only at normal speed, so the audio state is reapplied before the timer
            // is rebuilt.
            controlAudio();
            changePlaySpeed(m_nFrameRate);
            bRet = true;
        }

        return bRet;
    }

    /**
     * get the speed of the video playing.
     * @return the speed of the video
     */
    public int getPlaySpeed() {
        return m_nSpeed;
    }

    /******************************************************************
     ***                       media operation method               ***
     *****************************************************************/
    /**
     * snap picture of the displayed image.
     * @param strFileName - the name of the file snapped.
     * @param nQuality - the quality of the picture.
     * @return the picture is snap success or not
     */
    public boolean snapPicture(String strFileName, int nQuality) {
        if (m_playView == null) {
            return false;
        }
        return DHPlayer.snapPicture(m_nativePlayer, strFileName, nQuality);
    }

    /**
     * open the sound of the video.
     * @return the sound of the video is open success or not
     */
    public boolean openAudio() {
        boolean bRet = false;
        if (0 != m_nativePlayer) {
            m_playSound = true;
            // The flag is recorded even when sound cannot start now, so controlAudio can turn it
            // on once speed returns to 0 and frame mode is off.
            if ((0 == m_nSpeed) && !m_byFrame) {
                bRet = DHPlayer.playSound(m_nativePlayer);
            }
        }
        return bRet;
    }

    /**
     * close the sound of the video.
     * @return the sound of the video is close success or not
     */
    public boolean closeAudio() {
        boolean bRetValue = false;

        // True only if the Java audio render stops and the native sound stop also succeeds.
        if ((null != m_audioRender) && m_audioRender.stopSound()) {
            bRetValue = true;
        }

        if (!DHPlayer.stopSound(m_nativePlayer)) {
            bRetValue = false;
        }

        m_playSound = false;

        return bRetValue;
    }

    /**
     * Applies the requested sound state: it plays only at normal speed outside frame mode and is
     * muted otherwise.
     */
    private void controlAudio() {
        if (m_playSound) {
            if ((0 == m_nSpeed) && !m_byFrame) {
                DHPlayer.playSound(m_nativePlayer);
            } else {
                DHPlayer.stopSound(m_nativePlayer);
            }
        }
    }
    
    /**
     * get the volume of the video.
     * @return the volume of the video
     */
    public short getAudioVolume() {
        if (null == m_audioRender) {
            return -1;
        }

        return m_audioRender.getVolume();
    }

    /**
     * set the volume of the video.
     * @param nVolume - the volume
     * @return set volume of the video is success or not
     */
    public boolean setAudioVolume(short nVolume) {
        if (null == m_audioRender) {
            return false;
        }

        return m_audioRender.setVolume(nVolume);
    }

    @Override
    public void onVideoInfo(int nInfoType, final int nFrameRate, int nWidth, int nHeight, int nTime) {
        switch (nInfoType) {
        case 2:
            if(null != m_playListener) {
                m_playListener.onNotSupportStream(this);
            }
            break;
        // Info type 3 reports a resolution change and type 4 a frame rate change.
        case 3: {
            resolutionChanged(nWidth, nHeight);
        }
        break;
        case 4: {
            // The frame rate change is applied on its own thread so the native callback does not
            // wait while the timer is rebuilt.
            new Thread(new Runnable() {
                public void run() {
                    frameRateChanged(nFrameRate);
                }
            }).start();
        }
        break;
        default:
            break;
        }
    }

    private void frameRateChanged(int nFrameRate) {
        try {
            // A zero rate is ignored, which avoids a division by zero in the timer period.
            if ((nFrameRate != m_nFrameRate) && (0 != nFrameRate)) {
                m_nFrameRate = nFrameRate;
                changePlaySpeed(m_nFrameRate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resolutionChanged(int nWidth, int nHeight) {
        if ((nWidth != m_nWidth) || (nHeight != m_nHeight)) {
            if (null != m_playListener) {
                // The listener is called before the fields are updated, so it is told only about
                // real changes.
                m_playListener.onSolutionChanged(this, nWidth, nHeight);
            }
            m_nWidth = nWidth;
            m_nHeight = nHeight;
        }
    }

    @Override
    public void onAudioInfo(int nChannels, int nBitsPerSample, int nSamplesPerSecond) {
        System.out.println("nChannels = " + nChannels + ", nBitsPerSample = " + nBitsPerSample
            + ", nSamplesPerSecond = " + nSamplesPerSecond);

        // A value of -1 in any field marks an unsupported audio format.
        if ((-1 != nChannels) && (-1 != nBitsPerSample) && (-1 != nSamplesPerSecond)) {
            if (null == m_audioRender) {
                m_audioRender = new AudioRender();
                if (null == m_audioRender) {
                    return;
                }
            }

            // Any running output is stopped first so the render restarts with the new format.
            m_audioRender.stopSound();
            m_audioRender.playSound(nChannels, nBitsPerSample, nSamplesPerSecond);
        } else {
            PlayEvent playEvent = new PlayEvent();
            playEvent.NotSupportAudioFormat = true;

            if (null != m_playListener) {
                if (null != m_audioRender) {
                    m_audioRender.stopSound();
                }

                m_playListener.onPlayStatus(playEvent);
            } else {
                Log.d("aa", "m_playListener null");
            }
        }
    }

    @Override
    public void onAudioData(byte[] audioData, int nOffset, int nDataLen) {
        if (null != m_audioRender) {
            m_audioRender.inputData(audioData, nOffset, nDataLen);
        }
    }

    @Override
    public void onLostFrame() {
        if (null != m_playListener) {
            m_playListener.onLostFrame(this);
        }
    }

    @Override
    public void onListInfo(int nListSize) {
    }

    @Override
    public void onPlayPosition(int nCurTime) {
        if (null != m_playListener) {
            m_playListener.onPlayPosition(this, 0, 0, nCurTime);
        }
    }

    @Override
    public void onFrameData(byte[] avData, int nOffset, int nLen) {
        // A failed write, such as on a full card, reports SDCardFull and ends recording, but only
        // when a listener is set.
        if ((null != m_record) && m_record.isRecording()) {
            if (!m_record.recordData(avData, nOffset, nLen)) {
                if (null != m_playListener) {
                    PlayEvent event = new PlayEvent();
                    event.SDCardFull = true;
                    m_playListener.onPlayStatus(event);
                    stopRecord();
                }
            }
        }
    }

    private void changePlayStatus(PLAY_STATUS ePlayStatus) {
        // This locks on the current enum value, which the assignment then replaces, so later
        // callers can lock a different object.
        synchronized (m_ePlayStatus) {
            m_ePlayStatus = ePlayStatus;
        }
    }

    public long getNativePlayer() {
        return m_nativePlayer;
    }

    /**
     * Cancels any earlier task and timer and starts a fixed-rate render timer with period 1000 /
     * effective rate ms. At 25 fps, speed 2 gives 50 fps and a 20 ms period, and speed -4 gives
     * 6.25 fps and a 160 ms period.
     */
    private synchronized void changePlaySpeed(int nFrameRate) {
        if (null != m_task) {
            m_task.cancel();
        }

        if (null != m_timer) {
            m_timer.cancel();
        }

        m_task = new RenderTimerTask();
        m_timer = new Timer();
        float nCurFrameRate = 0;
        if (m_nSpeed < 0) {
            nCurFrameRate = ((float) nFrameRate) / (-m_nSpeed);
            if (nCurFrameRate <= 0) {
                nCurFrameRate = 1;
            }
        } else if (m_nSpeed > 0) {
            nCurFrameRate = nFrameRate * m_nSpeed;
        } else {
            nCurFrameRate = nFrameRate;
        }

        // Truncated to whole milliseconds; a rate above 1000 would give a period of 0, which Timer
        // rejects.
        int speed = (int) ((float) 1000 / nCurFrameRate);
        m_timer.scheduleAtFixedRate(m_task, 0, speed);

    }

    public int decodeOneVideoFrame(byte[] rgbData, int[] dataInfo, boolean bDecode) {
        if (0 != m_nativePlayer) { 
            return DHPlayer.decodeOneVideoFrame(m_nativePlayer, rgbData, dataInfo, bDecode);
        }
        
        return -1;
    }

    public void enableRender(boolean bRender) {
        if (null != m_playView) {
            m_playView.enableRender(bRender);
        }
    }

    public boolean startRecord(String strFilePath) {
        boolean bRetValue = false;

        if (null == m_record) {
            m_record = new FileRecorder();
        }

        // The native side starts recording only after the file has opened.
        boolean bRet = m_record.openRecord(strFilePath);
        if (!bRet) {
            bRetValue = false;
        } else {
            DHPlayer.startRecord(m_nativePlayer);
            bRetValue = true;
        }
        return bRetValue;
    }

    public void stopRecord() {
        if (null != m_record) {
            DHPlayer.stopRecord(m_nativePlayer);
            m_record.closeRecord();
        }
    }

    public void EnableImageScale(boolean isScale){
        if(0 != m_nativePlayer) {
            DHPlayer.setScaleImage(m_nativePlayer, isScale);
        }           
    }
    
    class RenderTimerTask extends TimerTask {
        public void run() {

            // Draws only while playing in real-time mode; frame mode is drawn by playOneFrame.
            if ((m_ePlayStatus == PLAY_STATUS.PS_PLAY) && !m_byFrame) {
                m_playView.render();
            }
        }
    };
}
