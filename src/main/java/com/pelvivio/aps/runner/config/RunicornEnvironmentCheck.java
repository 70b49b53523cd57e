/*
 * Eagerly created singleton check that is enabled when the application's current trainer name
 * equals "runicorn", ignoring case. It is re-evaluated on every call.
 */
package com.pelvivio.aps.runner.config;

import com.pelvivio.aps.runner.RunnerAndroidApplication;

public class RunicornEnvironmentCheck extends EnvironmentCheck {

    private static EnvironmentCheck instance = new RunicornEnvironmentCheck();

    private RunicornEnvironmentCheck() {
    }

    public static EnvironmentCheck getInstance() {
        return instance;
    }

    @Override
    public boolean isEnabled() {
        return isRunicorn(RunnerAndroidApplication.getInstance().getTrainer().getName());
    }
}
