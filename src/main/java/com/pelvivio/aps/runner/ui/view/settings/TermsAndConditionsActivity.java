/*
 * Opens a screen that holds only TermsAndConditionsFragment in its content area; other screens
 * launch it through the static start helper.
 */
package com.pelvivio.aps.runner.ui.view.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;

/**
 * Shows the legal terms page on its own screen, hosting TermsAndConditionsFragment.
 */
public class TermsAndConditionsActivity extends RunnerCompatBaseActivity {

    /**
     * Launches the screen with an intent that carries no extras, so the fragment gets no arguments
     * from it.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, TermsAndConditionsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added once; after a re-creation the fragment manager restores it.
        if (savedInstanceState == null) {
            // android.R.id.content is the activity's root content view, so the activity sets no
            // layout of its own.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new TermsAndConditionsFragment())
                    .commit();
        }
    }
}
