/*
 * Stand-in for com.alphamovie.lib.AlphaMovieView, a video view of an outside library that no
 * registry serves. It keeps only what the app's VideoPlayerWidget calls: it plays a raw video
 * resource through a MediaPlayer and reports its end; it draws nothing itself.
 */
package com.alphamovie.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.IOException;

/**
 * A view that plays one video at a time and tells a listener when it reaches its end.
 */
public class AlphaMovieView extends View {

    private static final String TAG = "AlphaMovieView";

    /**
     * Told when the video played to its end.
     */
    public interface OnVideoEndedListener {
        void onVideoEnded();
    }

    private MediaPlayer mediaPlayer;
    private OnVideoEndedListener onVideoEndedListener;
    private boolean prepared = false;

    public AlphaMovieView(Context context) {
        super(context);
    }

    public AlphaMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnVideoEndedListener(OnVideoEndedListener listener) {
        this.onVideoEndedListener = listener;
    }

    /**
     * Loads the raw resource as the video to play; false when it cannot be opened.
     */
    public boolean setVideoFromResourceId(int rawResId) {
        reset();
        if (rawResId == 0) {
            return false;
        }
        try (AssetFileDescriptor afd = getContext().getResources().openRawResourceFd(rawResId)) {
            if (afd == null) {
                return false;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.setOnCompletionListener(mp -> {
                if (onVideoEndedListener != null) {
                    onVideoEndedListener.onVideoEnded();
                }
            });
            mediaPlayer.prepare();
            prepared = true;
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot open video " + rawResId, e);
            reset();
            return false;
        }
    }

    public void start() {
        if (mediaPlayer != null && prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Stops the video and goes back to its start.
     */
    public void stop() {
        if (mediaPlayer != null && prepared) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.seekTo(0);
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    /**
     * Frees the player; a later setVideoFromResourceId makes a new one.
     */
    public void release() {
        reset();
    }

    private void reset() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
