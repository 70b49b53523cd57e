package com.pelvivio.aps.runner.utils;

/**
 * Formats a duration to a pretty string eg 02:32
 */
public class DurationFormatter {
    /**
     * Example: 152 gives "02:32"; minutes don't roll over into hours, so 3700 gives "61:40".
     */
    public static String formatDuration(int durationSeconds) {
        int minutes = durationSeconds / 60;
        int seconds = durationSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }
}
