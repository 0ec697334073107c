/*
 * Holds one process-wide SoundPool for short sound effects addressed by raw resource id. init
 * builds the pool once and loads every id in SOUNDS, recording the pool's own sound id for each.
 * play looks that id up and stays silent while disabled or for an id never loaded. Every method
 * locks the single instance.
 */
package com.fenrelio.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.fenrelio.prism.R;

import java.util.HashMap;

/**
 * Plays the game's short sounds by raw resource id through one SoundPool; init loads them all.
 */
public final class SoundManager {
    private static final SoundManager INSTANCE = new SoundManager();

    private static final int[] SOUNDS = { R.raw.bounce, R.raw.power_hit, R.raw.menu_select, R.raw.turn_right,
            R.raw.explosion, R.raw.turn_left, R.raw.power_bounce, R.raw.power_end, R.raw.power_up, R.raw.teleport };

    private final HashMap<Integer, Integer> soundIds = new HashMap<>();
    private SoundPool soundPool;
    private boolean enabled = true;

    public static SoundManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (soundPool == null) {
            // At most four streams play at once; a second call to init keeps this pool and its
            // loads.
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
            for (int rawId : SOUNDS) {
                soundIds.put(rawId, soundPool.load(context, rawId, 1));
            }
        }
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void play(int rawId, float leftVolume, float rightVolume) {
        Integer soundId = soundIds.get(rawId);
        if (enabled && soundId != null) {
            soundPool.play(soundId, leftVolume, rightVolume, 1, 0, 1.0f);
        }
    }
}
