/*
 * Holds the chooser scene and one run scene for a single root layout and tracks which one is
 * active. sceneIndex is 1 for the chooser and 2 for the run scene, and lifecycle, message and
 * preference calls go only to the active scene. The index is saved under "scene.index" and
 * restored in the constructor, with the chooser as the default. The free-run flag picks which run
 * scene class is built.
 */
package com.pelvivio.aps.runner.ui.view.runworkout;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.transition.TransitionManager;

import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.ui.widget.VideoPlayerWidget;

/**
 * Wrapper to hold both the run scene and ChooseTrainerScene
 */
class RunWorkoutSceneHolder {

    private ChooseTrainerScene chooseScene;
    private BaseRunWorkoutScene runScene;
    private VideoPlayerWidget videoPlayer;
    /**
     * 1 means the chooser and 2 means the run scene; any other value sends calls to neither.
     */
    private int sceneIndex;

    /**
     * Implemented by the host activity; both scenes cast their activity to this type to report
     * trainer choices and control requests.
     */
    public interface SceneCallbacks {
        void setControlsHidden(boolean hide);

        void onQuitRequested();

        void onOpenSettings();

        void onOpenMusicPlayer();

        void onBackRequested();

        void onTrainerSelected(Trainer trainer, boolean byUser, boolean scrollOnly);

        void loadSelectedTrainer();
    }

    RunWorkoutSceneHolder(Bundle savedInstanceState, boolean isFreeRun,
                          WorkoutServiceBridge serviceBridge, VideoPlayerWidget videoPlayer) {

        // A saved bundle without the key also falls back to 1, the chooser.
        this.sceneIndex = savedInstanceState != null ? savedInstanceState.getInt("scene.index", 1) : 1;
        this.videoPlayer = videoPlayer;

        this.chooseScene = new ChooseTrainerScene();
        if (isFreeRun) {
            this.runScene = new FreeRunWorkoutScene(serviceBridge);
        } else {
            this.runScene = new WorkoutScene(serviceBridge);
        }
    }

    /**
     * Calls enter() directly with no animation, unlike showRunScene, which animates through
     * TransitionManager.go.
     */
    private void startSceneTransition() {
        if (1 == this.sceneIndex) {
            this.chooseScene.transition.enter();
        } else if (2 == this.sceneIndex) {
            this.runScene.transition.enter();
        }
    }

    void bindViews(AppCompatActivity activity, int layoutId) {
        ViewGroup root = activity.findViewById(layoutId);

        // Both scenes are bound to the same root up front, so the run scene's presenter is created
        // and initialized even while the chooser is shown.
        this.chooseScene.bindViews(activity, root, this.videoPlayer);
        this.runScene.bindViews(activity, root);

        startSceneTransition();
    }

    /**
     * Call only at the end of use: every other method dereferences these fields afterwards.
     */
    void releaseScenes() {
        this.chooseScene = null;
        this.runScene = null;
    }

    void releaseCurrentScene() {
        if (1 == this.sceneIndex) {
            this.chooseScene.releaseChooser();
        } else if (2 == this.sceneIndex) {
            this.runScene.stopWork();
        }
    }

    void resumeScene() {
        if (1 == this.sceneIndex) {
            this.chooseScene.startIntroVideo();
        } else if (2 == this.sceneIndex) {
            this.runScene.resumeWork();
        }
    }

    void showChooseScene() {
        // Switching back does not rebind the chooser; it enters the scene built in bindViews.
        if (this.sceneIndex != 1) {
            this.sceneIndex = 1;
            this.startSceneTransition();
        }
    }

    void showRunScene(AppCompatActivity activity, int layoutId) {
        if (2 != this.sceneIndex) {
            ViewGroup root = activity.findViewById(layoutId);
            this.sceneIndex = 2;
            // The run scene is bound again, with a fresh presenter, controller and intent-based
            // init, before the animated transition enters it.
            this.runScene.bindViews(activity, root);

            TransitionManager.go(this.runScene.transition);
        }
    }

    boolean isRunSceneActive() {
        // True only when the run scene is shown and is in its locked running state.
        if (2 == this.sceneIndex) {
            return this.runScene.isRunning();
        }
        return false;
    }

    void saveState(Bundle bundle) {
        // Uses the same key the constructor reads back.
        bundle.putInt("scene.index", this.sceneIndex);
    }

    void handleMessage(Message incomingMessage) {
        if (1 == this.sceneIndex) {
            this.chooseScene.handleMessage(incomingMessage);
        } else if (2 == this.sceneIndex) {
            this.runScene.handleMessage(incomingMessage);
        }
    }

    void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (1 == this.sceneIndex) {
            this.chooseScene.onPreferenceChanged(sharedPreferences, key);
        } else if (2 == this.sceneIndex) {
            this.runScene.onPreferenceChanged(sharedPreferences, key);
        }
    }

}
