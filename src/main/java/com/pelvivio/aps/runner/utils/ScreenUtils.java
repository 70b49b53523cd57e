/*
 * Reads sizes and density from Resources.getSystem(), so it works without a Context and reflects
 * the system's display metrics. Every value is read fresh on each call, and nothing is cached.
 */
package com.pelvivio.aps.runner.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen size and dp conversion from the system display metrics, for code that holds no Context.
 */
public class ScreenUtils {

    /**
     * Rounds to the nearest pixel, like {@link AndroidUtils#dpToPx(Resources, int)}.
     */
    public static int dpToPx(int dp) {
        // Same conversion as AndroidUtils.dpToPx, using the density of the system resources.
        return AndroidUtils.dpToPx(Resources.getSystem(), dp);
    }

    /**
     * Height of the display in pixels.
     */
    public static int getScreenHeight() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /**
     * Width of the display in pixels.
     */
    public static int getScreenWidth() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels;
    }
}
