/*
 * Builds observer paths and remembers each class's view-name key, so that lifecycle callbacks,
 * which receive only the activity or fragment, can rebuild the same path. With key home,
 * com.x.MainActivity gives "/home/com.x.MainActivity" and stores home under its class name. A null
 * key gives "/com.x.MainActivity" and stores nothing. Keys are per class, so the latest build wins
 * for every instance of that class.
 */
package app.observer;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

class ObserverPaths {

    static Map<String, String> keys = new HashMap<>();

    static String buildActivityPath(Activity activity, String key) {
        if (key != null) {
            String keyPath = String.format("/%s/%s", key, activity.getClass().getName());
            keys.put(activity.getClass().getName(), key);
            return keyPath;
        }
        return String.format("/%s", activity.getClass().getName());
    }

    static String buildStoredActivityPath(Activity activity) {
        String name = getActivityPath(activity);
        return buildActivityPath(activity, name);
    }

    static void removeActivityPath(Activity activity) {
        keys.remove(activity.getClass().getName());
    }

    static void removeFragmentPath(Fragment fragment) {
        String fragmentName = String.format("/%s/%s", fragment.getActivity().getClass().getName(), fragment.getClass().getName());
        keys.remove(fragmentName);
    }

    static String buildStoredFragmentPath(Fragment fragment) {
        String name = getFragmentPath(fragment);
        return buildFragmentPath(fragment, name);
    }

    /**
     * The fragment's key is stored under "/activityClass/fragmentClass", and the key is prefixed
     * to that name, for example "/home/com.x.MainActivity/com.x.ListFragment".
     */
    static String buildFragmentPath(Fragment fragment, String key) {
        if (key != null) {
            String fragName = String.format("/%s/%s", fragment.getActivity().getClass().getName(), fragment.getClass().getName());
            String fragPath = String.format("/%s%s", key,fragName);
            keys.put(fragName, key);
            return fragPath;
        }
        return String.format("/%s/%s", fragment.getActivity().getClass().getName(), fragment.getClass().getName());
    }

    static String getActivityPath(Activity activity) {
        return keys.get(activity.getClass().getName());
    }

    static String getFragmentPath(Fragment fragment) {
        String fragName = String.format("/%s/%s", fragment.getActivity().getClass().getName(), fragment.getClass().getName());
        return keys.get(fragName);
    }
}
