/*
 * Plays a raw sound resource a set number of times through one shared MediaPlayer. Each start
 * stops and releases the previous player first, so only one sound plays at a time. The completion
 * listener replays the sound from the start while remaining is above zero, and then releases the
 * player.
 */
package com.tellanor.zhihuimendian.tools;

import android.content.Context;
import android.media.MediaPlayer;

public class MediaPlayerTools {
    private static MediaPlayerTools instance;
    private MediaPlayer player;
    private int remaining;

    public static MediaPlayerTools getInstance(Context context) {
        if (instance == null) {
            instance = new MediaPlayerTools();
        }
        return instance;
    }

    public void play(Context context, int res) {
        start(context, res, 1);
    }

    public void play1(Context context, int res) {
        start(context, res, 1);
    }

    public void play3(Context context, int res) {
        start(context, res, 3);
    }

    private void start(Context context, int res, int times) {
        stop();
        player = MediaPlayer.create(context, res);
        // create returns null when the resource can't be prepared; in that case nothing plays.
        if (player == null) {
            return;
        }
        // Counts the repeats after the first play: times 3 leaves remaining at 2, so the sound
        // plays three times in all.
        remaining = times - 1;
        player.setOnCompletionListener(mp -> {
            if (remaining > 0) {
                remaining--;
                mp.seekTo(0);
                mp.start();
            } else {
                stop();
            }
        });
        player.start();
    }

    public void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
