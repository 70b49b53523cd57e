/*
 * Records the latest lifecycle state of each activity class, keyed by fully qualified class name.
 * A callbacks object fills the map, and the app must register it with its Application before any
 * status is recorded. getStatus then reads the map back. A single shared instance is created
 * lazily through a holder class, which relies on the JVM's thread-safe class initialization.
 */
package com.pelvivio.aps.runner.config;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class ActivityLifecycleManager {

    /**
     * Holds one entry per activity class, not per instance, so two live instances of the same
     * class overwrite each other and the last callback wins.
     */
    private Map<String, Status> activityStatuses = new HashMap<>();

    public enum Status {
        CREATED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        DESTROYED,
        NONE
    }

    private static class InstanceHolder {
        private static ActivityLifecycleManager instance = new ActivityLifecycleManager();
    }

    public static ActivityLifecycleManager getInstance() {
        return InstanceHolder.instance;
    }

    private ActivityLifecycleManager() {}

    /**
     * Each callback ignores a null activity, and the key it writes is the same class name that
     * getStatus expects.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityStarted(Activity activity) {
            if (activity != null) {
                activityStatuses.put(activity.getClass().getName(), Status.STARTED);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (activity != null) {
                activityStatuses.put(activity.getClass().getName(), Status.CREATED);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity != null) {
                activityStatuses.put(activity.getClass().getName(), Status.RESUMED);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity != null) {
                activityStatuses.put(activity.getClass().getName(), Status.PAUSED);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity != null) {
                activityStatuses.put(activity.getClass().getName(), Status.STOPPED);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // not used
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity != null) {
                // Destroying an activity removes its entry instead of storing a status, so
                // getStatus reports NONE for it afterwards.
                activityStatuses.remove(activity.getClass().getName());
            }
        }
    };

    public Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    /**
     * Returns NONE for a null name or a class that has no recorded callback since creation or
     * since its last destroy.
     */
    public Status getStatus(String activityName) {
        if (activityName != null) {
            if (activityStatuses.containsKey(activityName)) {
                return activityStatuses.get(activityName);
            }
        }
        return Status.NONE;
    }
}
