/*
 * Drives an AlphaMovieView through an ordered list of video types for one trainer, moving on at
 * each end-of-video callback and skipping types the view will not load. playingIndex is the single
 * piece of playback state: playFrom sets it when a clip starts, onVideoEnded moves it forward and
 * stopCurrent clears it. A play request made while not resumed is only remembered in pendingPlay
 * and carried out by onResume, so the owning screen must forward its lifecycle calls. Listeners
 * hear started, completed or stopped for each clip.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.view.View;

import com.alphamovie.lib.AlphaMovieView;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.model.data.trainer.TrainerVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the trainer's videos in a movie view. A list of video types is played one after the
 * other; a type the trainer has no video for is skipped. Playback follows the lifecycle calls of
 * the screen that owns the widget: it runs only between onResume and onPause.
 */
public class VideoPlayerWidget {

    /**
     * The videos a trainer has, one list of clips per type.
     */
    public enum VideoType {
        /** Introduces the trainer. */
        INTRO,
        /** Played while the runner gets ready to start. */
        GET_READY,
        /** Played when a workout is completed. */
        COMPLETE
    }

    /**
     * Told when a video starts, plays to its end or is stopped.
     */
    public interface Listener {

        default void onVideoStarted(VideoType videoType) {
        }

        default void onVideoCompleted(VideoType videoType) {
        }

        default void onVideoStopped(VideoType videoType) {
        }
    }

    private AlphaMovieView movieView;
    private Trainer trainer;
    private VideoType[] videoTypes = new VideoType[]{VideoType.INTRO};
    private final List<Listener> listeners = new ArrayList<>();

    /** Position in videoTypes of the video playing, or -1 when none plays. */
    private int playingIndex = -1;
    private boolean resumed = false;
    /** A play request made while paused, carried out on resume. */
    private boolean pendingPlay = false;

    public void attachView(AlphaMovieView view) {
        this.movieView = view;
        if (movieView != null) {
            // Without this hook onVideoEnded never runs, so a list of types would stop after its
            // first clip.
            movieView.setOnVideoEndedListener(this::onVideoEnded);
        }
    }

    public AlphaMovieView getMovieView() {
        return movieView;
    }

    /**
     * Sets the only listener, replacing all others.
     */
    public void setListener(Listener listener) {
        // Clearing first makes the new listener the only one even if it was already registered; a
        // null listener leaves the list empty.
        listeners.clear();
        addListener(listener);
    }

    public void addListener(Listener listener) {
        // Null and already registered listeners are ignored, so each listener hears each event
        // once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The types played, in order, by the next playVideo.
     */
    public void setVideoTypes(VideoType[] types) {
        // Null becomes an empty array, so playFrom's loop plays nothing instead of failing.
        this.videoTypes = types != null ? types : new VideoType[0];
    }

    /**
     * Changes the trainer whose videos are played and plays them from the first type.
     */
    public void loadTrainer(Trainer trainer) {
        this.trainer = trainer;
        // playVideo stops any clip of the previous trainer first, telling the listeners it was
        // stopped.
        playVideo();
    }

    /**
     * Plays the given types in order.
     */
    public void playVideos(VideoType[] types) {
        // The stop must come before the types are replaced: stopCurrent reads
        // videoTypes[playingIndex], which in a shorter new array could be out of range or name the
        // wrong type.
        stopCurrent(true);
        setVideoTypes(types);
        playVideo();
    }

    /**
     * Plays the trainer's workout complete video.
     */
    public void playAnimation() {
        playVideos(new VideoType[]{VideoType.COMPLETE});
    }

    /**
     * Plays the video types from the first one; waits for onResume when the screen is paused.
     */
    public void playVideo() {
        // Stopping first means listeners hear onVideoStopped for the interrupted clip even when
        // the new play is deferred.
        stopCurrent(true);
        if (!resumed) {
            pendingPlay = true;
            return;
        }
        pendingPlay = false;
        playFrom(0);
    }

    /**
     * Stops the video playing, telling the listeners it was stopped.
     */
    public void stopVideo() {
        // Clearing pendingPlay cancels a deferred play, so a stop made while paused keeps onResume
        // from starting anything.
        pendingPlay = false;
        stopCurrent(true);
    }

    public void showVideo() {
        if (movieView != null) {
            movieView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A trainer pager started to move: the trainer shown is about to change.
     */
    public void onPagerScrolled() {
        stopVideo();
    }

    public void onStart() {
    }

    public void onResume() {
        resumed = true;
        // A deferred request restarts the list from its first type; otherwise a clip that onPause
        // paused goes on.
        if (pendingPlay) {
            playVideo();
        } else if (playingIndex >= 0 && movieView != null) {
            movieView.start();
        }
    }

    public void onPause() {
        resumed = false;
        // Only pauses; playingIndex is kept so onResume can continue the same clip.
        if (playingIndex >= 0 && movieView != null) {
            movieView.pause();
        }
    }

    public void onStop() {
    }

    /**
     * Frees the player; the widget is not used after this.
     */
    public void onDestroy() {
        pendingPlay = false;
        // false: listeners get no stopped call during teardown, and are then dropped.
        stopCurrent(false);
        listeners.clear();
        if (movieView != null) {
            movieView.release();
        }
    }

    private Trainer currentTrainer() {
        // Falls back to the application's trainer when none was loaded; either may be null.
        return trainer != null ? trainer : RunnerAndroidApplication.getInstance().getTrainer();
    }

    private int videoResource(VideoType type) {
        Trainer current = currentTrainer();
        if (current == null) {
            // Returns 0 when no trainer is known; whether that type is then skipped depends on
            // setVideoFromResourceId returning false for it.
            return 0;
        }
        TrainerVideo video = current.getVideo();
        switch (type) {
            case INTRO:
                return video.getVideoIntroId();
            case GET_READY:
                return video.getVideoStartId();
            case COMPLETE:
                return video.getVideoCompleteId();
            default:
                return 0;
        }
    }

    /**
     * Plays the first type from index on that the trainer has a video for.
     */
    private void playFrom(int index) {
        // Reset first so that, if no later type can be set, the widget ends idle and onVideoEnded
        // ignores further ends.
        playingIndex = -1;
        if (movieView == null) {
            return;
        }
        for (int i = index; i < videoTypes.length; i++) {
            // Example: types {INTRO, GET_READY, COMPLETE} from index 1 with GET_READY refused: i
            // moves to 2, COMPLETE is set and playingIndex becomes 2.
            if (movieView.setVideoFromResourceId(videoResource(videoTypes[i]))) {
                playingIndex = i;
                movieView.start();
                // Iterating a copy lets a listener add or replace listeners from its callback
                // without a ConcurrentModificationException.
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onVideoStarted(videoTypes[i]);
                }
                return;
            }
        }
    }

    private void onVideoEnded() {
        // Ignores an end reported after stopCurrent or before any clip started.
        if (playingIndex < 0) {
            return;
        }
        VideoType ended = videoTypes[playingIndex];
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onVideoCompleted(ended);
        }
        // Moves to the next type; past the last one playFrom finds nothing and leaves playingIndex
        // at -1.
        playFrom(playingIndex + 1);
    }

    private void stopCurrent(boolean notify) {
        if (playingIndex < 0) {
            return;
        }
        VideoType stopped = videoTypes[playingIndex];
        // Cleared before the stop and the callbacks, so a listener that calls back into the widget
        // finds it idle.
        playingIndex = -1;
        if (movieView != null) {
            movieView.stop();
        }
        if (notify) {
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onVideoStopped(stopped);
            }
        }
    }
}
