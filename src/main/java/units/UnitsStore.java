/*
 * Backs the units settings with string values in the default shared preferences of the application
 * instance.
 */
package units;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.appunits.SettingsStore;

/**
 * Keeps the units settings in the app's default shared preferences, where the settings screens
 * read and write them too.
 */
public class UnitsStore implements SettingsStore
{
    private SharedPreferences preferences()
    {
        // Looked up from the application instance on every call, so the store needs no context of
        // its own.
        return PreferenceManager.getDefaultSharedPreferences(RunnerAndroidApplication.getInstance());
    }

    @Override
    public String getSetting(String key)
    {
        return preferences().getString(key, null);
    }

    /**
     * @return the value stored before
     */
    @Override
    public String setSetting(String key, String value)
    {
        // Read before writing so the old value can be returned; it is null when the key was never
        // set.
        String previous = getSetting(key);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getSetting already sees the new value.
        preferences().edit().putString(key, value).apply();
        return previous;
    }
}
