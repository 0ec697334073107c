/*
 * Plays the raw music resource on a looping MediaPlayer, with playback as the switch: start and
 * pause act only while it is on, and enabling alone starts nothing. Turning it off stops the
 * player and rewinds it to 0. MediaPlayer.create can return null, so each call checks the player;
 * all three methods synchronize on the instance.
 */
package com.fenrelio.prism;

import android.content.Context;
import android.media.MediaPlayer;

public final class MusicPlayer {

    public MusicPlayer(Context context) {
        mediaPlayer = MediaPlayer.create(context, R.raw.music);
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(true);
        }
    }

    public final synchronized void start() {
        if (playback) {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        }
    }

    public final synchronized void setPlaybackEnabled(boolean flag) {
        if (playback != flag) {
            playback = flag;
            if (!playback) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    try {
                        // A stopped MediaPlayer must be prepared again before a later start can
                        // play.
                        mediaPlayer.prepare();
                        mediaPlayer.seekTo(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public final synchronized void pause() {
        if (playback) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        }
    }

    private boolean playback;
    private MediaPlayer mediaPlayer;
}
