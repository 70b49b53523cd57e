/*
 * Stores one boolean flag in the app's default preferences. A missing flag counts as not done, so
 * a fresh install reports a first launch.
 */
package com.pelvivio.aps.runner.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps whether the user has been through the first-launch measurements (the weight entry that
 * calories are computed from).
 */
public class MeasureManager {

    private static final String PREF_FIRST_LAUNCH_DONE = "PREF_MEASURE_FIRST_LAUNCH_DONE";

    private final SharedPreferences preferences;

    public MeasureManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * True until {@link #finishFirstLaunch()} has been called once.
     */
    public boolean isFirstLaunch() {
        return !preferences.getBoolean(PREF_FIRST_LAUNCH_DONE, false);
    }

    public void finishFirstLaunch() {
        // apply writes to disk later, but isFirstLaunch returns false right away because the
        // in-memory preferences change at once.
        preferences.edit().putBoolean(PREF_FIRST_LAUNCH_DONE, true).apply();
    }
}
