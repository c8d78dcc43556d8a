/*
 * Plays one audio clip at a time through a single static MediaPlayer and runs one-shot vibrations;
 * the playback methods are synchronized on the class, so starting a clip and cancelling one cannot
 * interleave.
 */
package com.talsaza.femas.common.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class FmMediaUtil {

    /**
     * Holds only a player that started successfully; null when nothing is playing.
     */
    private static MediaPlayer mediaPlayer;

    /**
     * 播放音频：绝对路径或网址直接播放，相对路径从 assets 中读取。
     */
    public static synchronized void playMediaFile(Context context, String path) {
        // Stopping the previous clip first keeps at most one player alive, so an empty path just
        // stops playback.
        cancelMediaPlay();
        if (FmStringUtil.isNullOrEmpty(path)) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            if (path.startsWith("/") || path.contains("://")) {
                player.setDataSource(path);
            } else {
                try (AssetFileDescriptor fd = context.getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
            // On completion cancelMediaPlay releases and clears the current static player.
            player.setOnCompletionListener(mp -> cancelMediaPlay());
            player.prepare();
            player.start();
            // Stored only after start succeeds; on failure the new player is released instead and
            // the field stays null.
            mediaPlayer = player;
        } catch (Exception e) {
            e.printStackTrace();
            player.release();
        }
    }

    /**
     * 振动 time 秒
     */
    public static void startVibrate(Context context, int time) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && time > 0) {
            // Seconds become milliseconds as a long, so 1 gives 1000 ms; zero or negative time
            // does nothing.
            vibrator.vibrate(VibrationEffect.createOneShot(time * 1000L, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    public static void playMediaFileWithVibrate(Context context, String path) {
        playMediaFile(context, path);
        startVibrate(context, 1);
    }

    public static synchronized void cancelMediaPlay() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public static void cancelVibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
