/*
 * Sends Flurry events for UI moments: one event on every tab selection, and one event the first
 * time the main page is reached, with the first visit recorded in the activity's private
 * preferences.
 */
package app.analytics2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class SessionTracker {

    public static void logTabSelected(String tabName) {
        final String FORMAT_STRING = "tab%s";

        Map<String, String> eventProperties = new HashMap<String, String>();
        // The name is prefixed, so a tab named "Home" is sent as "tabHome", and a null name
        // becomes "tabnull".
        eventProperties.put("tabName", String.format(FORMAT_STRING, tabName));
        FlurryAgent.logEvent("TAB_SELECTED", eventProperties);
    }

    public static void logFirstMainPage(Activity activity) {
        // getPreferences is scoped to this activity's class, so each activity class keeps its own
        // "GetIntoMainPage" flag.
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        boolean hasLogged = prefs.getBoolean("GetIntoMainPage", false);
        if (!hasLogged) {
            FlurryAgent.logEvent("FIRST_GET_INTO_MAIN_PAGE");
            prefs.edit().putBoolean("GetIntoMainPage", true).apply();
        }
    }
}
