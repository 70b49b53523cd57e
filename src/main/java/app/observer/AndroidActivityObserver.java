/*
 * Path observer for an activity; the first one created also registers the shared activity
 * lifecycle callbacks with the application and sets the registered flag.
 */
package app.observer;

import android.app.Activity;
import android.util.Log;

public class AndroidActivityObserver extends PathObserver {

    AndroidActivityObserver(Activity activity,String viewName) {
        super(ObserverPaths.buildActivityPath(activity,viewName));
        Log.i("Observer","AndroidActivityObserver " + path + " for " + activity);
        if (!LifecycleObservers.registered) {
            activity.getApplication()
                    .registerActivityLifecycleCallbacks(LifecycleObservers.activityCallbacks);
            LifecycleObservers.registered = true;
        }
    }

}
