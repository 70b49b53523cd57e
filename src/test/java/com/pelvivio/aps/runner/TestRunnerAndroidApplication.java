/*
 * Before the application's own start runs, this gives the package info a signature, because the
 * start reads the package signature and Robolectric supplies none.
 */
package com.pelvivio.aps.runner;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/**
 * Robolectric runs this in place of the manifest's application (it looks for "Test" + its name):
 * a device always signs the installed package, Robolectric leaves the signature out, so the test
 * build gets one that is not the owner's before the real start runs.
 */
public class TestRunnerAndroidApplication extends RunnerAndroidApplication {

    @Override
    public void onCreate() {
        // Set before super.onCreate(), because the start that follows reads the signature.
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[] {new Signature("0badc0de")};
        super.onCreate();
    }
}
