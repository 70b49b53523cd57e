/*
 * Provides static logging helpers whose tags are prefixed with "TransportRuntime.". warn, info and
 * error write to android.util.Log. The check methods build the same tag and message but do not log
 * them.
 */
package transport.log;

import android.util.Log;

public final class TransportLog {

    private static String tag(String from) {
        return "TransportRuntime." + from;
    }

    public static void warn(String from, String format, Object arg1) {
        // The message is formatted before it is logged, so a format that does not fit arg1 throws
        // instead of logging.
        Log.w(tag(from), String.format(format, arg1));
    }

    // Debug output is disabled; the tag and the message are still built.
    public static void checkFormat(String from, String format, Object arg1) {
        tag(from);
        // The format is still evaluated, so a bad format string throws IllegalFormatException even
        // though nothing is written.
        String.format(format, arg1);
    }

    public static void checkFormatArgs(String from, String format, Object... args) {
        tag(from);
        // args fills the format's placeholders in order.
        String.format(format, args);
    }

    public static void info(String from, String msg) {
        Log.i(tag(from), msg);
    }

    public static void error(String from, String msg, Throwable throwable) {
        Log.e(tag(from), msg, throwable);
    }

}
