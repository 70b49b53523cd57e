/*
 * Keeps one static observer per path and ties it to activity and fragment lifecycles.
 * observeActivity and observeFragment create an observer the first time a path is seen, and those
 * constructors register the shared callback objects. The callbacks receive only the activity or
 * fragment, so they rebuild its path from the key that ObserverPaths stored when the observer was
 * made. On creation and stopping they log; on destruction they drop the observer, clear its view
 * models, unregister the owner from ObserverRegistry and forget the stored key.
 */
package app.observer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.lifecycle.ObserverRegistry;
import app.lifecycle.ObservedPath;
import app.lifecycle.ViewModelProviderFactory;

import java.util.HashMap;
import java.util.Map;

public class LifecycleObservers {

    /**
     * Observers keyed by full path, for example "/home/com.x.MainActivity" for an activity
     * observed under the view name home.
     */
    static Map<String, ObservedPath> observers = new HashMap<>();

    static FragmentCallbacks fragmentCallbacks = new FragmentCallbacks();
    static ActivityCallbacks activityCallbacks = new ActivityCallbacks();
    /**
     * Set by the first AndroidActivityObserver after it registers activityCallbacks with the
     * application, so later observers don't register again.
     */
    static boolean registered = false;


    /**
     * Returns the existing observer when the path is already known, so repeat calls with the same
     * activity class and view name create nothing.
     */
    public static AndroidActivityObserver observeActivity(Activity activity, String viewName) {
        String path = ObserverPaths.buildActivityPath(activity, viewName);
        if (!observers.containsKey(path)) {
            // Read before construction because the constructor sets registered. When it was false,
            // the callbacks were not registered when this activity was created, so its creation is
            // logged directly.
            boolean doNotify = !registered;
            observers.put(path, new AndroidActivityObserver(activity,viewName));
            if (doNotify) {
                notifyActivityCreated(activity);
            }
        }
        return (AndroidActivityObserver) observers.get(path);
    }

    /**
     * A fragment observer is created only for a new path, and each new one registers
     * fragmentCallbacks on that fragment's manager.
     */
    public static AndroidFragmentObserver observeFragment(Fragment fragment, String viewName) {
        String path = ObserverPaths.buildFragmentPath(fragment, viewName);
        if (!observers.containsKey(path)) {
            observers.put(path,new AndroidFragmentObserver(fragment,viewName));
        }
        return (AndroidFragmentObserver) observers.get(path);
    }

    /**
     * Rebuilds the path from the stored key. An activity that was never observed has no key, so it
     * yields its bare class path, finds no observer, and null is logged.
     */
    static void notifyActivityCreated(Activity activity) {
        String path = ObserverPaths.buildStoredActivityPath(activity);
        ObservedPath observer = observers.get(path);
        logViewCreated(observer);
    }

    static void notifyActivityStopped(Activity activity) {
        String path = ObserverPaths.buildStoredActivityPath(activity);
        ObservedPath observer = observers.get(path);
        logViewStopped(observer);
    }

    /**
     * Destruction removes the observer and clears its view models, then drops the stored key, so
     * observing the class again starts fresh.
     */
    static void notifyActivityDestroyed(Activity activity) {
        String path = ObserverPaths.buildStoredActivityPath(activity);
        ObservedPath observer = observers.get(path);
        destroyObserver(path, observer, activity);
        ObserverPaths.removeActivityPath(activity);
    }

    static void notifyFragmentViewCreated(Fragment fragment) {
        String path = ObserverPaths.buildStoredFragmentPath(fragment);
        ObservedPath observer = observers.get(path);
        logViewCreated(observer);
    }

    static void notifyFragmentViewDestroyed(Fragment fragment) {
        String path = ObserverPaths.buildStoredFragmentPath(fragment);
        ObservedPath observer = observers.get(path);
        logViewStopped(observer);
    }

    static void notifyFragmentDestroyed(Fragment fragment) {
        String path = ObserverPaths.buildStoredFragmentPath(fragment);
        ObservedPath observer = observers.get(path);
        destroyObserver(path, observer, fragment);
        ObserverPaths.removeFragmentPath(fragment);
    }

    private static void logViewCreated(ObservedPath observer) {
        Log.i("Lifecycle", "whenLifecycleViewCreated " + observer);
    }

    private static void logViewStopped(ObservedPath observer) {
        Log.i("Lifecycle", "whenLifecycleViewStop " + observer);
    }

    /**
     * The owner is unregistered from ObserverRegistry even when no observer matched the path; view
     * models are cleared only for an observer that was found.
     */
    private static void destroyObserver(String path, ObservedPath observer, Object owner) {
        Log.i("Lifecycle", "whenLifecycleDestroy " + observer);
        observers.remove(path);
        if (observer != null) {
            ViewModelProviderFactory.clear(observer);
        }
        ObserverRegistry.unregister(owner);
    }

    /**
     * One shared instance is registered with each observed fragment's manager; non-recursive
     * registration means it hears only the fragments that manager holds directly.
     */
    static class FragmentCallbacks extends FragmentManager.FragmentLifecycleCallbacks {

        private FragmentCallbacks() {}

        @Override
        public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
            Log.i("Callback", "onFragmentViewCreated");
            notifyFragmentViewCreated(f);
        }

        @Override
        public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
            Log.i("Callback", "onFragmentViewDestroyed");
            notifyFragmentViewDestroyed(f);
        }

        @Override
        public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
            Log.i("Callback", "onFragmentDestroyed");
            notifyFragmentDestroyed(f);
        }
    }


    /**
     * Registered once with the application, so it hears every activity there; only create, stop
     * and destroy reach the registry, and the other callbacks only log.
     */
    static class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {

        private ActivityCallbacks() {}

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            Log.i("Callback", "onActivityCreated ");
            notifyActivityCreated(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.i("Callback", "onActivityStarted");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.i("Callback", "onActivityResumed");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.i("Callback", "onActivityPaused");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.i("Callback", "onActivityStopped");
            notifyActivityStopped(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i("Callback", "onActivityDestroyed");
            notifyActivityDestroyed(activity);
        }
    }

}
