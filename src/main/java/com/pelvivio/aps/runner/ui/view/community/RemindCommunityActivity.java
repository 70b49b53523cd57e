/*
 * Shows a community reminder screen that closes when its button is tapped, and keeps a boolean in
 * the app's default shared preferences that callers can read and write through two static helpers.
 */
package com.pelvivio.aps.runner.ui.view.community;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ui.view.base.RunnerBaseActivity;

/**
 * Reminder screen for the community, closed by its "got it" button.
 */
public class RemindCommunityActivity extends RunnerBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, or the button lookup below finds nothing.
        setContentView(R.layout.activity_remind_community);

        findViewById(R.id.textViewGotIt).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
    }

    /**
     * Returns false until setRemindEnabled has stored a value, because false is the default passed
     * here.
     */
    public static boolean isRemindEnabled(Context context) {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("PREFERENCE_REMIND_COMMUNITY", false);
    }

    /**
     * The key must match the one read in isRemindEnabled; commit writes synchronously and blocks
     * the caller until the value is stored.
     */
    public static void setRemindEnabled(Context context, boolean enabled) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("PREFERENCE_REMIND_COMMUNITY", enabled);
        editor.commit();
    }
}
