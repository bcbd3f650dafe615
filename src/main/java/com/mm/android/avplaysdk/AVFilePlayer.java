package com.mm.android.avplaysdk;

import com.mm.android.avplaysdk.engine.EngineModel;
import com.mm.android.avplaysdk.engine.PlayGroup;
import com.mm.android.avplaysdk.indexer.FileDataSource;

/**
 * Plays a local file: the FileDataSource indexes and reads it, the engine moves its data to the
 * player whenever the player asks for more (onListInfo).
 */
public class AVFilePlayer extends AVPlayer {
    private FileDataSource m_dataSource = null;
    private PlayGroup m_playGroup = null;

    public AVFilePlayer(String strFilePath) {
        m_dataSource = new FileDataSource(strFilePath);
    }

    @Override
    public boolean play(IPlayView playView, IPlayListener playListener) {
        // Fails before the source is touched if the native player is not open or the engine will
        // not start.
        if ((0 == m_nativePlayer) || !EngineModel.instance().start(ENGINE_MIN_THRESHOLD)) {
            return false;
        }
        // The listener is set first so that the I-frame count of the index reaches it.
        m_dataSource.setPlayListener(playListener);
        if (!m_dataSource.start()) {
            return false;
        }
        // The group is handed to the engine only once the source has started.
        m_playGroup = new PlayGroup(this, m_dataSource);
        EngineModel.instance().addPlayGroup(m_playGroup);
        return super.play(playView, playListener);
    }

    @Override
    public boolean stop() {
        // The player stops first and its source is released afterwards.
        boolean bRet = super.stop();
        closeSource();
        return bRet;
    }

    @Override
    public void close() {
        closeSource();
        super.close();
    }

    /**
     * m_playGroup also serves as the started flag, so stop followed by close releases the source
     * only once.
     */
    private void closeSource() {
        if (null != m_playGroup) {
            EngineModel.instance().removePlayGroup(m_playGroup);
            m_playGroup = null;
            m_dataSource.stop();
            m_dataSource.destroy();
        }
    }

    /**
     * Reading goes on from the I-frame at or before nPlayTime; the data already queued is dropped.
     */
    @Override
    public boolean setPlayPos(int nPlayTime) {
        // False without a started source. The player is reset only when the source accepted the
        // new position.
        return (null != m_playGroup) && m_dataSource.setPlayPos(nPlayTime) && resetPlayer();
    }

    @Override
    public void onListInfo(int nListSize) {
        // Every request from the player wakes the engine to send more data. The list size is not
        // used.
        EngineModel.instance().notifySendData(this);
    }

    @Override
    public void onPlayPosition(int nCurTime) {
        if (null != m_playListener) {
            m_playListener.onPlayPosition(this, m_dataSource.getStartTime(), m_dataSource.getEndTime(), nCurTime);
        }
    }
}
