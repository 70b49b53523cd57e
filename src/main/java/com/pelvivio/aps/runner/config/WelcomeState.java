/*
 * Decides whether the welcome screen is due by using a stored version number in default
 * preferences, where any value below 1 means it has not been shown.
 */
package com.pelvivio.aps.runner.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class WelcomeState {

    private static WelcomeState instance = new WelcomeState();

    private int shownVersion = 0;

    public static WelcomeState getInstance() {
        return instance;
    }

    /**
     * Checks and marks in one step, so the first call returns true and writes 1, and every later
     * call returns false.
     */
    public static boolean shouldShowWelcome(Context context) {
        boolean shouldShow = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int shownVersion = prefs.getInt("PREF_WELCOME_SHOWN_VERSION", 0);
        if (shownVersion < 1) {
            shouldShow = true;
            prefs.edit().putInt("PREF_WELCOME_SHOWN_VERSION", 1).apply();
        }

        return shouldShow;
    }

    /**
     * Writes the in-memory field, which is 0 unless loadShownVersion ran first, so calling this
     * alone stores 0 and makes shouldShowWelcome return true again.
     */
    public void saveShownVersion(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("PREF_WELCOME_SHOWN_VERSION", shownVersion)
                .apply();
    }

    public void loadShownVersion(Context context) {
        shownVersion = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("PREF_WELCOME_SHOWN_VERSION", 0);
    }
}
