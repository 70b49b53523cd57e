/*
 * Logs a one-time Flurry "User Track" event carrying the user id, then records in the default
 * shared preferences that it was sent, so later calls do nothing.
 */
package app.analytics2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvivio.aps.runner.utils.UserIdHelper;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class SessionStarter {

    public static void reportDeviceId(Context context) {
        final String PREF_DEVICE_ID_REPORTED = "PREF_DEVICE_ID_REPORTED";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag defaults to false, so on a fresh install the event is sent once. The flag is
        // written back with apply() only after logEvent has been called.
        if (!preferences.getBoolean(PREF_DEVICE_ID_REPORTED, false)) {
            String deviceId = UserIdHelper.getUserId();
            Map<String, String> eventProperties = new HashMap<String, String>();
            eventProperties.put("Device ID", deviceId);
            eventProperties.put("Android ID", deviceId);

            FlurryAgent.logEvent("User Track", eventProperties);
            preferences.edit().putBoolean(PREF_DEVICE_ID_REPORTED, true).apply();
        }

    }

}
