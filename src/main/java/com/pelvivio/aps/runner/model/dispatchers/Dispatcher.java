/*
 * Base for the app's API dispatchers, holding session checks, cookie building, failure reporting
 * and a lifecycle that keeps each subclass's REST service in step with login. onCreate registers
 * the instance on the event bus and forces setupAPIs, and later LoginStatusChangedEvent rebuilds
 * or clears the services. Subclasses call verifySession before each request and onRequestFailed on
 * errors, which either runs special handling for two endpoints or posts a RequestFailedEvent and
 * logs an analytics event. DispatcherPool lists the subclasses and creates or destroys their
 * singletons by calling getInstance reflectively.
 */
package com.pelvivio.aps.runner.model.dispatchers;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.RequestFailedEvent;
import com.pelvivio.aps.runner.eventbus.EventBusHolder;
import com.pelvivio.aps.runner.eventbus.LoginStatusChangedEvent;
import com.pelvivio.aps.runner.exception.RunnerException;
import com.pelvivio.aps.runner.exception.app.RunnerSessionExpiredException;
import com.pelvivio.aps.runner.exception.app.RunnerSessionMissedException;
import com.pelvivio.passport.data.PassportSession;
import com.flurry.android.FlurryAgent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Dispatcher {

    private static final String COOKIE_ACTIVEPASSPORTID = "ACTIVEPASSPORTID";
    private static final String COOKIE_ACTIVEWORKSCOOKIE = "ACTIVEWORKSCOOKIE";
    private static final String TAG = "Dispatcher";
    /**
     * Set in onCreate and used as the context for the toast in handleError.
     */
    protected Application mApp;

    /**
     * Builds a single cookie header value of the form
     * ACTIVEPASSPORTID=<id>;ACTIVEWORKSCOOKIE=<cookie> from the session.
     */
    protected static String getCookies(PassportSession passportSession) {
        return COOKIE_ACTIVEPASSPORTID + "=" + passportSession.getActivePassportId() + ";" + COOKIE_ACTIVEWORKSCOOKIE + "=" + passportSession.getActiveWorksCookie();
    }

    /**
     * Provided as some special handling when there is an error w.r.t. a particular API
     */
    private boolean handleError(String API_XYZ, RunnerException exception) {
        // Returning true makes onRequestFailed skip both the RequestFailedEvent and the ERROR_FEED
        // analytics log. A save-workout failure is only special-cased when an exception is
        // present; otherwise it takes the generic path.
        if ("/deleteAllEnduranceWorkouts".equals(API_XYZ)) {
            Toast.makeText(mApp, "Delete workout on server is failed.", Toast.LENGTH_SHORT).show();

            return true;
        } else if ("/saveEnduranceWorkout".equals(API_XYZ) && exception != null) {

            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("ERROR_SYNC_PARAM_ACTION", "Upload workout");
            flurryParams.put("ERROR_SYNC_PARAM_DEVICE_INFO", RunnerAndroidApplication.getAppInfo());
            flurryParams.put("ERROR_SYNC_PARAM_USER_INFO", RunnerAndroidApplication.getUserInfo());
            flurryParams.put("ERROR_FEED_PARAM_MESSAGE", exception.getSystemDetailedMessage());
            FlurryAgent.logEvent("ERROR_SYNC", flurryParams);

            return true;
        }

        return false;
    }


    /**
     * ConnectionsDispatcher treats true as a request to rebuild even when a service already
     * exists.
     */
    protected abstract void setupAPIs(boolean skipExists);

    protected abstract void clearAPIs();


    /**
     * The bus registration lets onEvent receive login changes. mApp is set before the APIs are
     * built.
     */
    public void onCreate() {
        // Registers the dispatcher on the bus for its onEvent methods.
        EventBusHolder.register(this);

        mApp = RunnerAndroidApplication.getInstance();
        // Clearing first means a forced setup that finds no session leaves the service null
        // instead of keeping an old one.
        clearAPIs();
        setupAPIs(true);
    }

    public void onDestroy() {
        EventBusHolder.unregister(this);
    }

    /**
     * Login forces a rebuild so the service uses the new session's cookies; logout drops the
     * service so later requests rebuild it through verifySession.
     */
    public void onEvent(LoginStatusChangedEvent loginStatusChangedEvent) {
        if (loginStatusChangedEvent.isLoggedIn()) {
            setupAPIs(true);
        } else {
            clearAPIs();
        }
    }

    public void onRequestFailed(String API_XYZ, RunnerException exception) {
        onRequestFailed(API_XYZ, exception, null);
    }

    /**
     * Returns false and has already reported the failure under the given path when there is no
     * session or it has expired. Otherwise it builds the service only if missing.
     */
    protected boolean verifySession(String API_XYZ) {
        PassportSession passportSession = RunnerAndroidApplication.getPassportSession();
        if (passportSession == null) {
            Log.w(TAG, "Passport session is null");
            onRequestFailed(API_XYZ, new RunnerSessionMissedException("Not signed in ACTIVE Passport"));
            return false;
        }

        if (passportSession.isAuthExpired()) {
            Log.w(TAG, "Passport session expired");
            onRequestFailed(API_XYZ, new RunnerSessionExpiredException("ACTIVE Passport session expired"));
            return false;
        }

        setupAPIs(false);

        return true;
    }

    public void onRequestFailed(String API_XYZ, RunnerException exception, String additionalData) {
        onRequestFailed(API_XYZ, exception, null, additionalData);
    }

    /**
     * The action name used for analytics strips known prefixes, e.g. "/fitness/followUsers"
     * becomes "followUsers" and "/api?action=x" becomes "x", while "/blockUsers" stays as is.
     */
    public void onRequestFailed(String API_XYZ, RunnerException exception, Object sendData, String additionalData) {
        if (!handleError(API_XYZ, exception)) {
            RequestFailedEvent.post(API_XYZ, exception, sendData, additionalData);

            String action = API_XYZ.replace("/fitness/", "").replace("/api?action=", "");

            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("ERROR_FEED_PARAM_ACTION", action);
            flurryParams.put("ERROR_FEED_PARAM_DEVICE_INFO", RunnerAndroidApplication.getAppInfo());
            flurryParams.put("ERROR_FEED_PARAM_USER_INFO", RunnerAndroidApplication.getUserInfo());
            flurryParams.put("ERROR_FEED_PARAM_MESSAGE", exception.getSystemDetailedMessage());
            FlurryAgent.logEvent("ERROR_FEED", flurryParams);
        }
    }

    /**
     * Holds the dispatcher classes in creation order; each must expose a public static getInstance
     * for the reflective calls to work.
     */
    public static class DispatcherPool {
        private static List<Class<? extends Dispatcher>> pool = new ArrayList<Class<? extends Dispatcher>>();

        /**
         * Rebuilds the list, then creates each singleton in turn; a class whose getInstance cannot
         * be found or invoked is logged and skipped without stopping the rest.
         */
        public static void createDispatchers() {
            install();
            for (Class<? extends Dispatcher> element : pool) {
                try {
                    Method method = element.getMethod("getInstance");
                    // The target is null because getInstance is static.
                    Dispatcher dispatcher = (Dispatcher) method.invoke(null);
                    dispatcher.onCreate();
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, "Call on create fail: " + element.getSimpleName(), e);
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "Call on create fail: " + element.getSimpleName(), e);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "Call on create fail: " + element.getSimpleName(), e);
                }
            }
        }

        /**
         * Unregisters every listed dispatcher from the bus; its log text reads "create" even
         * though it runs onDestroy.
         */
        private static void destroyDispatchers() {
            for (Class<? extends Dispatcher> element : pool) {
                try {
                    Method method = element.getMethod("getInstance");
                    Dispatcher dispatcher = (Dispatcher) method.invoke(null);
                    dispatcher.onDestroy();
                } catch (NoSuchMethodException e) {
                    Log.e(TAG, "Call on create fail: " + element.getSimpleName(), e);
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "Call on create fail: " + element.getSimpleName(), e);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "Call on create fail: " + element.getSimpleName(), e);
                }
            }
        }

        private static void install() {
            // On a repeat call the existing dispatchers are unregistered before the list is
            // refilled, so onCreate does not register them a second time.
            if (!pool.isEmpty()) {
                destroyDispatchers();
                pool.clear();
            }
            pool.add(AccountDispatcher.class);
            pool.add(CommentDispatcher.class);
            pool.add(ConnectionsDispatcher.class);
            pool.add(FeedDispatcher.class);
            pool.add(WorkoutDispatcher.class);
            pool.add(NotificationDispatcher.class);
            pool.add(FeedNaDispatcher.class);
        }
    }
}
