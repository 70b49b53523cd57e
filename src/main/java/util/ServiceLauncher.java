/*
 * Starts app services through ContextCompat so one call works on every SDK level; start simply
 * forwards to startService.
 */
package util;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Hands commands to the app's services. From SDK 26 a service started while the app may be in the
 * background must be started as a foreground service; the run service calls startForeground on
 * every start for that reason.
 */
public final class ServiceLauncher {

    private ServiceLauncher() {
    }

    /**
     * Starts the service the intent names, or delivers the intent to it when it is running.
     */
    public static void startService(Intent intent, Context context) {
        // ContextCompat calls startForegroundService from SDK 26 onward and plain startService
        // below it.
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Same as {@link #startService(Intent, Context)}.
     */
    public static void start(Intent intent, Context context) {
        startService(intent, context);
    }
}
