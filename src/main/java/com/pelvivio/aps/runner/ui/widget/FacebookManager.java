/*
 * Wraps the Facebook SDK's LoginManager singleton for one screen. Each instance owns a
 * CallbackManager, and setLoginCallback ties the screen's callback to it. The login starts from
 * whichever fragment or activity the constructor received. Its result comes back through the
 * screen's onActivityResult and reaches the callback only once handleActivityResult forwards it.
 * The token and logout calls go straight to the SDK's shared state, so they depend on no instance.
 */
package com.pelvivio.aps.runner.ui.widget;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Facebook login for a screen: starts the login (with the basic permissions, or with others the
 * screen asks for), hands the login activity's result on to the callback the screen set, and
 * gives the current access token. The static members end the Facebook session on sign-out.
 */
public class FacebookManager {

    /** Date format of event dates in Facebook posts. */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US);

    /** Permissions asked for at the first login; more (e.g. user_friends) are asked later. */
    private static final List<String> DEFAULT_PERMISSIONS = Arrays.asList("public_profile", "email");

    /**
     * Exactly one of fragment and activity is set, by whichever constructor ran;
     * logInWithPermissions checks fragment first.
     */
    private final Fragment fragment;
    private final Activity activity;
    /**
     * One per instance, so a callback registered through this instance only hears results
     * forwarded through this instance's handleActivityResult.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * @param fragment the screen that starts the login and receives its result
     */
    public FacebookManager(Fragment fragment) {
        this.fragment = fragment;
        this.activity = null;
    }

    /**
     * @param activity the screen that starts the login and receives its result
     */
    protected FacebookManager(Activity activity) {
        this.fragment = null;
        this.activity = activity;
    }

    /**
     * @param callback told of the login's success, cancel or error
     */
    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        // Registers on the shared LoginManager, keyed to this instance's callbackManager; without
        // the forwarded activity result the callback never fires.
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    /**
     * @return the current Facebook access token, or null if there is none
     */
    public AccessToken getAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    public void logInWithDefaultPermissions() {
        logInWithPermissions(DEFAULT_PERMISSIONS);
    }

    public void logInWithPermissions(Collection<String> permissions) {
        if (fragment != null) {
            // Started from the fragment, the login's result is delivered to that fragment's
            // onActivityResult.
            LoginManager.getInstance().logInWithReadPermissions(fragment, permissions);
        } else {
            LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
        }
    }

    /**
     * To be called from the screen's onActivityResult: hands the result of the login activity
     * to the callback.
     *
     * @return true if the result belonged to the login
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for request codes that are not the login's, so the screen can go on to
        // handle its own results.
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ends the Facebook session: the access token and profile are dropped.
     */
    public static void clearSession() {
        // Clears the SDK's current access token and profile, after which getAccessToken returns
        // null until the next login.
        LoginManager.getInstance().logOut();
    }

    /**
     * Logs out of Facebook, as part of the app's sign-out.
     */
    public static void logOut() {
        clearSession();
    }
}
