/*
 * Path observer for a fragment; each construction registers the shared fragment callbacks,
 * non-recursively, on that fragment's manager.
 */
package app.observer;

import android.util.Log;

import androidx.fragment.app.Fragment;

public class AndroidFragmentObserver extends PathObserver {

    AndroidFragmentObserver(Fragment fragment, String viewName) {
        super(ObserverPaths.buildFragmentPath(fragment, viewName));
        Log.i("Observer","AndroidFragmentObserver " + path);
        fragment.getFragmentManager().registerFragmentLifecycleCallbacks(LifecycleObservers.fragmentCallbacks, false);
    }

}
