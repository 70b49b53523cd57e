/*
 * Turns a past Date into an English phrase such as "5 minutes ago" by bucketing the whole seconds
 * elapsed until now. The checks run from the smallest unit to the largest. Within each unit, one
 * to just under two units gives a fixed singular phrase, and anything larger gives a count found
 * by integer division.
 */
package com.pelvivio.aps.runner.utils;

import java.util.Date;

/**
 * Converts a Date to the relative time ex. 1 minute ago
 */
public class RelativeTimeFormatter {

    private static final int SECONDS_PER_MINUTE = 1 * 60;
    private static final int SECONDS_PER_HOUR = 60 * SECONDS_PER_MINUTE;
    private static final int SECONDS_PER_DAY = 24 * SECONDS_PER_HOUR;
    private static final int SECONDS_PER_WEEK = 7 * SECONDS_PER_DAY;
    /**
     * Months are counted as 31 days and years as 365, so 40 days (3,456,000 s) is under two months
     * (5,356,800 s) and shows "1 month ago".
     */
    private static final int SECONDS_PER_MONTH = 31 * SECONDS_PER_DAY;
    private static final int SECONDS_PER_YEAR = 365 * SECONDS_PER_DAY;

    public static String formatTimeAgo(Date date) {
        if (date == null) {
            return "";
        }
        Date now = new Date();
        // Division by 1000.0 followed by the cast truncates toward zero, so 59,999 ms gives 59 s.
        int secondsSince = (int) ((now.getTime() - date.getTime())/1000.0);

        // Dates in the future give a negative count and are shown as "Just now", like anything
        // under a minute.
        if (secondsSince < 0) {
            return "Just now";
        } else if (secondsSince < SECONDS_PER_MINUTE) {
            return "Just now";
        } else if (secondsSince < SECONDS_PER_MINUTE * 2) {
            return "1 minute ago";
        } else if (secondsSince < SECONDS_PER_HOUR) {
            return String.format("%d minutes ago", secondsSince / SECONDS_PER_MINUTE);
        } else if (secondsSince < SECONDS_PER_HOUR * 2) {
            return "1 hour ago";
        } else if (secondsSince < SECONDS_PER_DAY) {
            return String.format("%d hours ago", secondsSince / SECONDS_PER_HOUR);
        } else if (secondsSince < SECONDS_PER_DAY * 2) {
            return "1 day ago";
        } else if (secondsSince < SECONDS_PER_WEEK) {
            return String.format("%d days ago", secondsSince / SECONDS_PER_DAY);
        } else if (secondsSince < SECONDS_PER_WEEK * 2) {
            return "1 week ago";
        } else if (secondsSince < SECONDS_PER_MONTH) {
            // For example, 20 days is 1,728,000 s, and dividing by 604,800 gives "2 weeks ago".
            return String.format("%d weeks ago", secondsSince / SECONDS_PER_WEEK);
        } else if (secondsSince < SECONDS_PER_MONTH * 2) {
            return "1 month ago";
        } else if (secondsSince < SECONDS_PER_YEAR) { 
            return String.format("%d months ago", secondsSince / SECONDS_PER_MONTH);
        } else if (secondsSince < SECONDS_PER_YEAR * 2) {
            return "1 year ago";
        } else {
            return String.format("%d years ago", secondsSince / SECONDS_PER_YEAR);
        }
    }

}
