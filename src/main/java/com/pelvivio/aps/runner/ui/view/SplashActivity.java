package com.pelvivio.aps.runner.ui.view;

import android.os.Bundle;

import com.pelvivio.aps.runner.ui.view.base.RunnerBaseActivity;

/**
 * Launcher: opens the main screen and finishes. Opened from a push notification, it opens the
 * community tab.
 */
public class SplashActivity extends RunnerBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openMainActivity(getIntent().getBooleanExtra("EXTRA_FROM_NOTIFICATION", false));
    }
}
