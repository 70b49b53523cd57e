package helper;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Display helpers of the workout screens: how a workout name is shown in titles and on cards, and
 * whether the device has a small screen that needs the reduced layout sizes.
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
        return name.trim().toUpperCase(Locale.getDefault());
    }

    /**
     * True for devices in the small screen size class, which use the reduced ("_low") sizes.
     */
    public static boolean isSmallScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }
}
