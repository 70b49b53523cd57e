/*
 * Shows the trainer chooser before a workout starts. bindViews(activity, root, videoPlayer)
 * creates the Scene; entering it wires the chooser and plays the intro video, and exiting it runs
 * loadTrainer, which hides the chooser. A trainer change reloads the video player and is reported
 * to the activity's SceneCallbacks. A pager scroll stops the video. The end of the intro is passed
 * to the chooser only while introPlayed is true.
 */
package com.pelvivio.aps.runner.ui.view.runworkout;

import android.content.SharedPreferences;
import android.os.Message;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.transition.Scene;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.ui.view.trainer.ViewChooseTrainerV2;
import com.pelvivio.aps.runner.ui.widget.GpsStatusView;
import com.pelvivio.aps.runner.ui.widget.VideoPlayerWidget;

import presenter.DefaultSceneController;
import presenter.SceneController;
import presenter.WorkoutEventListener;

import helper.ToastHelper;

/**
 * Scene that shows the trainer chooser
 */
class ChooseTrainerScene extends RunWorkoutControls implements WorkoutEventListener {

    private ViewChooseTrainerV2 trainerChooser;
    private VideoPlayerWidget videoPlayer;
    private SceneController controller;
    /**
     * Gates the intro-finished calls: set true on bind and on enter, and cleared when the chooser
     * is hidden, so intro callbacks that arrive after exit are ignored.
     */
    private boolean introPlayed = false;

    void setupButtons() {
        setVisibleOrGone(this.backButton, true);
        setVisibleOrGone(this.settingsButton, true);
        setVisibleOrGone(this.headsetView, false);
        setVisibleOrGone(this.lockView, false);
        setVisibleOrGone(this.titleView, true);
        setVisibleOrGone(this.quitButton, false);
        setVisibleOrGone(this.gpsStatus, true);

        updateHeadsetLayout(false);

        setVisibleOrGone(this.maskView, true);
    }

    void hideTrainerChooser() {
        this.introPlayed = false;
        this.controller.detach();
    }

    /**
     * Differs from hideTrainerChooser by keeping introPlayed, so an intro that ends later still
     * reaches the chooser.
     */
    void releaseChooser() {
        this.controller.detach();
    }

    /**
     * Only attaches the controller to this scene again; the video itself is started in
     * bindViews().
     */
    void startIntroVideo() {
        this.controller.attach(this);
    }

    void bindViews() {
        ViewGroup root = this.transition.getSceneRoot();

        trainerChooser = root.findViewById(R.id.view_choose_trainer);
        this.introPlayed = true;

        if (this.activityRef != null && this.activityRef.get() != null) {
            this.trainerChooser.setup(this.activityRef.get().getSupportFragmentManager(), false);
            // Each trainer change first reloads the video for that trainer, then reports it to the
            // activity when the activity implements SceneCallbacks.
            this.trainerChooser.setOnTrainerChangedListener((trainer, byUser, initial) -> {
                updateVideoForTrainer(trainer);
                if (this.activityRef.get() instanceof RunWorkoutSceneHolder.SceneCallbacks) {
                    ((RunWorkoutSceneHolder.SceneCallbacks) this.activityRef.get()).onTrainerSelected(trainer, byUser, initial);
                }
            });
            this.trainerChooser.setOnPagerScrollListener(() -> {
                if (videoPlayer != null) {
                    videoPlayer.stopVideo();
                }
            });
        }

        if (this.videoPlayer != null) {
            // Both completing and stopping the intro end the intro for the chooser, so stopping it
            // by scrolling the pager counts as well.
            this.videoPlayer.addListener(new VideoPlayerWidget.Listener() {
                @Override
                public void onVideoCompleted(VideoPlayerWidget.VideoType type) {
                    if (introPlayed && VideoPlayerWidget.VideoType.INTRO.equals(type)) {
                        trainerChooser.onIntroFinished();
                    }
                }

                @Override
                public void onVideoStopped(VideoPlayerWidget.VideoType type) {
                    if (introPlayed && VideoPlayerWidget.VideoType.INTRO.equals(type)) {
                        trainerChooser.onIntroFinished();
                    }
                }
            });
            // Only the intro is queued on enter.
            this.videoPlayer.playVideos(new VideoPlayerWidget.VideoType[]{
                    VideoPlayerWidget.VideoType.INTRO
            });
        }

        if (this.musicPlayer != null) {
            // Transparent here, while the run scene uses the player bar color.
            this.musicPlayer.setBackgroundResource(R.color.transparent);
        }

        this.setupButtons();
    }

    /**
     * Exit action of the Scene: leaving the chooser clears introPlayed and detaches the
     * controller.
     */
    void loadTrainer() {
        this.hideTrainerChooser();
    }

    void bindViews(AppCompatActivity activity, ViewGroup root, VideoPlayerWidget videoPlayer) {
        super.bindViews(activity, root);

        this.transition = Scene.getSceneForLayout(root, R.layout.scene_choose_trainer, activity);
        this.transition.setEnterAction(this::bindViews);
        this.transition.setExitAction(this::loadTrainer);

        this.videoPlayer = videoPlayer;
        this.controller = new DefaultSceneController();

        ToastHelper.show(activity);
        this.introPlayed = true;
    }

    void handleMessage(Message incomingMessage) {
        // Only the controller sees messages here, since this scene has no presenter.
        this.controller.handleMessage(incomingMessage);
    }

    @Override
    public void onGpsStatus(GpsStatusView.Status status) {
        // Uses the shared gpsStatus control, which this scene shows in setupButtons.
        gpsStatus.setStatus(status);
    }

    void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    private void updateVideoForTrainer(Trainer trainer) {
        if (videoPlayer != null) {
            videoPlayer.loadTrainer(trainer);
        }
    }
}
