/*
 * Keeps a push registration id in default shared preferences together with the app version code it
 * was saved under, treating it as absent once the version code changes, and forwards notification
 * registration and workout sync calls to the WorkoutNotificationDispatcher singleton.
 */
package app.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.dispatchers.WorkoutNotificationDispatcher;

public class RegistrationStore
{
    private static final String TAG = "d";

    /**
     * Stores the id and current version code in one edit; commit writes synchronously, so a
     * following getRegistrationId sees the new pair.
     */
    public static void saveRegistrationId(Context context, String registrationId)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int appVersion = RunnerAndroidApplication.getAppVersionCode();
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", registrationId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    /**
     * Returns "" when no id is stored, it is blank, or it was saved under another app version
     * code; otherwise the stored id.
     */
    public static String getRegistrationId(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId == null || registrationId.trim().length() == 0) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Integer.MIN_VALUE stands in when no version was stored, so the check then fails for
        // ordinary version codes.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        if (registeredVersion != RunnerAndroidApplication.getAppVersionCode()) {
            Log.i(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }

    public static void registerNotifications(String registrationId)
    {
        WorkoutNotificationDispatcher.getInstance().registerNotification(registrationId);
    }

    /**
     * Uses the default training plan's last workout time as the point to sync updates from.
     */
    public static void syncWorkouts()
    {
        RunnerAndroidApplication app = RunnerAndroidApplication.getInstance();
        final long lastSynchTime = app.getDefaultTrainingPlan().getLastWorkoutTime();
        WorkoutNotificationDispatcher.getInstance().syncWorkoutUpdate(lastSynchTime);
    }
}
