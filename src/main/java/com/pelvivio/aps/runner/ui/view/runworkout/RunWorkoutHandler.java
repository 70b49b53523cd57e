/*
 * Routes each Message handled by this Handler to a WorkoutServiceBridge held only through a
 * WeakReference, so queued messages do not keep the bridge alive; messages arriving after the
 * bridge is collected are dropped.
 */
package com.pelvivio.aps.runner.ui.view.runworkout;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class RunWorkoutHandler extends Handler {

    private final WeakReference<WorkoutServiceBridge> hostRef;

    /*package*/ RunWorkoutHandler(WorkoutServiceBridge host) {
        hostRef = new WeakReference<>(host);
    }

    @Override
    public void handleMessage(Message msg) {

        WorkoutServiceBridge host = hostRef.get();

        if (host != null) {
            host.onServiceMessage(msg);
        }
    }
}
