package com.pelvivio.aps.runner.ui.view;

import com.pelvivio.aps.runner.ui.view.base.RunnerCompatBaseActivity;

/**
 * Base of the screens that bind their own views and services on top of the app's AppCompat base.
 */
public abstract class BindActivity extends RunnerCompatBaseActivity {
}
