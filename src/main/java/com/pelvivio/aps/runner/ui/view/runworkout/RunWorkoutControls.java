/*
 * Provides a base for workout scenes. bindViews finds the toolbar, mask, music and GPS views on
 * the activity and sends back, headset, settings and quit clicks to the activity's SceneCallbacks;
 * helpers place the headset button from the music preference and the lock state.
 */
package com.pelvivio.aps.runner.ui.view.runworkout;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.transition.Scene;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.view.settings.SettingsKeys;
import com.pelvivio.aps.runner.ui.widget.GpsStatusView;

import java.lang.ref.WeakReference;

abstract class RunWorkoutControls {

    /**
     * Held weakly, so these controls do not on their own keep the activity reachable.
     */
    WeakReference<AppCompatActivity> activityRef;

    ViewGroup container;
    RunWorkoutSceneHolder.SceneCallbacks actionCallbacks;
    MusicPlayerWidget musicPlayer;
    GpsStatusView gpsStatus;
    Scene transition;

    View maskView;
    View titleView;
    View backButton;
    View headsetView;
    View lockView;
    View settingsButton;
    View quitButton;

    /**
     * actionCallbacks is set only when the activity implements SceneCallbacks; each click lambda
     * reads the field when the click happens.
     */
    void bindViews(AppCompatActivity activity, ViewGroup container) {
        this.activityRef = new WeakReference<>(activity);
        this.container = container;

        actionCallbacks = null;
        if (activity instanceof RunWorkoutSceneHolder.SceneCallbacks) {
            actionCallbacks = (RunWorkoutSceneHolder.SceneCallbacks) activity;
        }

        maskView = activity.findViewById(R.id.view_background_mask);

        musicPlayer = activity.findViewById(R.id.widget_music_player);

        titleView = activity.findViewById(R.id.action_title);

        backButton = activity.findViewById(R.id.action_back);
        backButton.setOnClickListener(view -> actionCallbacks.onBackRequested());

        headsetView = activity.findViewById(R.id.action_headeset);
        headsetView.setOnClickListener(view -> actionCallbacks.onOpenMusicPlayer());
        // The headset button starts hidden; updateHeadsetLayout decides later whether it shows.
        headsetView.setVisibility(View.GONE);

        lockView = activity.findViewById(R.id.action_lock);

        settingsButton = activity.findViewById(R.id.action_settings);
        settingsButton.setOnClickListener(view -> actionCallbacks.onOpenSettings());

        quitButton = activity.findViewById(R.id.action_quit);
        quitButton.setOnClickListener(view -> actionCallbacks.onQuitRequested());

        gpsStatus = activity.findViewById(R.id.view_gps_status);
    }

    /**
     * Reads the music setting from default shared preferences, treating a missing key as true.
     */
    boolean isHeadsetEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(RunnerAndroidApplication.getInstance()).getBoolean(SettingsKeys.musicKey, true);
    }

    /**
     * The headset button shows only when the music setting is off. When locked, it sits right of
     * the lock button; otherwise it aligns to the parent's right edge. An addRule value of 0
     * removes that rule.
     */
    void updateHeadsetLayout(boolean isLocked) {
        setVisibleOrGone(headsetView, !isHeadsetEnabled());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headsetView.getLayoutParams();

        if (isLocked) {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.action_lock);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            params.addRule(RelativeLayout.RIGHT_OF, 0);
        }
    }

    void setVisibleOrGone(View v, boolean show) {
        v.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
