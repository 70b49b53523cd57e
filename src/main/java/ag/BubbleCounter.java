/*
 * Stores one int per user id in a private preferences file, using the id itself as the key. Each
 * call looks the file up again through the application instance. A null id reads as 0, and the
 * writers ignore it.
 */
package ag;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvivio.aps.runner.RunnerAndroidApplication;

/**
 * Count of unread community news per user, shown as the bubble on the community tab. The counts
 * are kept in preferences so they survive a restart.
 */
public class BubbleCounter {

    private static final String PREFS_NAME = "PREF_BUBBLE_COUNTER";

    private BubbleCounter() {
    }

    private static SharedPreferences getPreferences() {
        return RunnerAndroidApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getCount(String userId) {
        if (userId == null) {
            return 0;
        }
        return getPreferences().getInt(userId, 0);
    }

    public static synchronized void increment(String userId) {
        if (userId == null) {
            return;
        }
        // The count is read and then written. The method is synchronized so that two increments in
        // this process cannot both read the same old count and lose one. apply writes to disk
        // later, but the in-memory preferences see the new value at once.
        getPreferences().edit().putInt(userId, getCount(userId) + 1).apply();
    }

    public static void reset(String userId) {
        if (userId == null) {
            return;
        }
        getPreferences().edit().remove(userId).apply();
    }

    public static void resetAll() {
        // Clears the whole file, which drops the counts of every user at once.
        getPreferences().edit().clear().apply();
    }
}
