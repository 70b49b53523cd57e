/*
 * Decides at launch whether services must be set up again and whether the main screen opens on the
 * community tab, both from boolean intent extras that default to false.
 */
package com.pelvivio.aps.runner.ui.view;

import android.os.Bundle;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.view.base.RunnerBaseActivity;

/**
 * Launcher: opens the main screen and finishes. Opened from a push notification, it opens the
 * community tab; opened after an environment switch (the process lives on), it first sets the
 * clients up again on the new environment.
 */
public class SplashActivity extends RunnerBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("EXTRA_SWITCH_ENVIRONMENT", false)) {
            // Runs before openMainActivity so that the main screen starts with the clients of the
            // new environment.
            RunnerAndroidApplication.getInstance().initServices();
        }
        openMainActivity(getIntent().getBooleanExtra("EXTRA_FROM_NOTIFICATION", false));
    }
}
