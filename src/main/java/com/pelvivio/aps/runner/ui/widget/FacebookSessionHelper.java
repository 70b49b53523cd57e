/*
 * Adapts FacebookManager to support-library fragments by starting the login from the fragment's
 * activity, and offers its calls under the names those screens use.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

/**
 * {@link FacebookManager} for screens built on the support library's fragments, under the names
 * those screens call. The login is started from the fragment's activity, so that activity's
 * result must reach {@link #onActivityResult}.
 */
public class FacebookSessionHelper extends FacebookManager {

    public FacebookSessionHelper(Fragment fragment) {
        // The activity is taken at construction, so the fragment must already be attached; a
        // support fragment can't be passed to the androidx constructor.
        super(fragment.getActivity());
    }

    public void setCallback(FacebookCallback<LoginResult> callback) {
        setLoginCallback(callback);
    }

    public void logIn() {
        logInWithDefaultPermissions();
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return handleActivityResult(requestCode, resultCode, data);
    }
}
