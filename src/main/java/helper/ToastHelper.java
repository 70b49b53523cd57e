/*
 * Static helpers used by the workout screens, with no instances or state: one formats a workout
 * name, one reads the screen size class from the configuration, and one shows a toast only when
 * GpsManager reports GPS off.
 */
package helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.model.location.GpsManager;

import java.util.Locale;

/**
 * Display helpers of the workout screens: how a workout name is shown in titles and on cards,
 * whether the device has a small screen that needs the reduced layout sizes, and the notice shown
 * before a run when GPS is off.
 */
public final class ToastHelper {

    private ToastHelper() {
    }

    /**
     * The workout name as titles and cards show it, in capitals; null gives an empty text.
     */
    public static String formatWorkoutName(String name) {
        if (name == null) {
            return "";
        }
        // Trims before upper-casing in the device locale, so " Week 1 " becomes "WEEK 1".
        return name.trim().toUpperCase(Locale.getDefault());
    }

    /**
     * True for devices in the small screen size class, which use the reduced ("_low") sizes.
     */
    public static boolean isSmallScreen(Context context) {
        // The mask keeps only the size-class bits of screenLayout, so normal, large and xlarge
        // screens all give false.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /**
     * Before a run: tells the user in a toast that GPS is switched off, so the run would track no
     * route. Shows nothing while GPS is on.
     */
    public static void show(Activity activity) {
        if (!GpsManager.isGpsEnabled()) {
            Toast.makeText(activity, R.string.dialog_location_gps_label, Toast.LENGTH_LONG).show();
        }
    }
}
