package com.pelvivio.mobile.reminder;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.pelvivio.mobile.reminder.alert.AlertManager;
import com.pelvivio.mobile.reminder.api.ApiManager;

import java.lang.ref.WeakReference;

/**
 * Entrance of upgrade reminder
 *
 */

public class UpgradeReminder {

    /**
     * Null until initialize is called; every other class reaches it through getInstance without a
     * null check, so initialize must run first.
     */
    private static UpgradeReminder sInstance;

    private WeakReference<Context> mAppContext;
    private WeakReference<ExecuteCallback> mCallback;
    private Config mConfig;

    public static UpgradeReminder getInstance() {
        return sInstance;
    }

    /**
     * Initialize the instance
     *
     * @param application Application
     * @param env Environment to config end point
     * @param appName App's id
     * @param appVersion current app's version
     * @param upgradeUrl url of current app in Store.
     */
    public static void initialize(Application application, Config.Environment env,
                                  String appName, String appVersion, String upgradeUrl) {

        // Defaults to the androidx appcompat dialog.
        initialize(application, env, appName, appVersion, upgradeUrl, true);
    }

    /**
     * Initialize the instance
     *
     * @param application Application
     * @param env Environment to config end point
     * @param appName App's id
     * @param appVersion current app's version
     * @param upgradeUrl url of current app in Store.
     * @param v7Support need to integrate with v7 support or not
     */
    public static void initialize(Application application, Config.Environment env,
                                  String appName,
                                  String appVersion,
                                  String upgradeUrl,
                                  boolean v7Support) {
        // Calling initialize again reuses the same instance but replaces its context and config,
        // so later calls win.
        if (sInstance == null) {
            sInstance = new UpgradeReminder();
        }

        // The application context is held weakly; execute and showUpgradeDialogIfNeed return
        // silently once it has been collected.
        sInstance.mAppContext = new WeakReference<>(application.getApplicationContext());
        sInstance.mConfig = new Config(env, appName, appVersion, upgradeUrl, v7Support);
    }

    /**
     * Execute callApi method
     *
     * @param callback ExecuteCallback
     */
    public void execute(ExecuteCallback callback) {

        // Not forced, so the service is only called when the last successful call is more than one
        // hour old.
        execute(callback, false);
    }

    /**
     * Call API with force flag
     *
     * @param callback  ExecuteCallback
     * @param forceCall flag to force call the API
     */
    public void execute(ExecuteCallback callback, boolean forceCall) {

        if (mAppContext.get() == null) return;

        // Held weakly, so a callback with no other strong reference may be collected before the
        // response arrives and never fire.
        mCallback = new WeakReference<>(callback);
        ApiManager.callUpgradeService(forceCall);
    }

    public Context getAppContext() {
        return mAppContext.get();
    }

    public Config getConfig() {
        return mConfig;
    }

    public ExecuteCallback getExecuteCallback() {

        // Null until execute has been called at least once.
        if (mCallback != null) {
            return mCallback.get();
        }

        return null;
    }


    /**
     * Display upgrade dialog if there is new config
     *
     * @param activity Set the activity which shows upgrade dialog
     */
    public void showUpgradeDialogIfNeed(Activity activity) {

        // Does nothing when the application context is gone or no activity is given, since the
        // dialog needs both.
        if (mAppContext.get() == null
                || activity == null) {

            return;
        }

        AlertManager.getInstance().showAlertIfNeed(activity);
    }
}
