package com.mm.android.direct.boshilite;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Short sounds (the shutter) through a SoundPool: SetRes loads a raw resource under an index,
 * playSound plays it.
 */
public class MusicTool {
    private Context mContext;
    private SoundPool mSoundPool;
    private HashMap<Integer, Integer> mSoundMap = new HashMap<Integer, Integer>();

    public MusicTool(Context context) {
        mContext = context;
        // At most 4 sounds play at once.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    }

    public void SetRes(int index, int resId) {
        // Loading is asynchronous, so a sound played right after SetRes may be silent. SetRes
        // again with the same index replaces the sound.
        mSoundMap.put(index, mSoundPool.load(mContext, resId, 1));
    }

    /**
     * loop follows SoundPool: 0 plays once and -1 repeats until stopped. An index never set plays
     * nothing.
     */
    public void playSound(int index, int loop) {
        Integer soundId = mSoundMap.get(index);
        if (soundId != null) {
            mSoundPool.play(soundId, 1.0f, 1.0f, 1, loop, 1.0f);
        }
    }
}
