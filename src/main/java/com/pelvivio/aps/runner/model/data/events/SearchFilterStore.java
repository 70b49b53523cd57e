/*
 * Persists event search filters in a private SharedPreferences file and builds default or reset
 * filters. The location comes from the cached current-location name when one is known, otherwise
 * from the SearchFilters default. The other fields always take the SearchFilters defaults.
 * saveFilters writes five keys and loadFilters reads them back, using the values of a fresh
 * SearchFilters as fallbacks for missing keys. Sort order is stored as the enum ordinal.
 */
package com.pelvivio.aps.runner.model.data.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.location.CurrentLocationHelper;

public class SearchFilterStore {
    /**
     * Returns a new instance rather than changing one; resetFilters applies the same rules to an
     * existing object.
     */
    public static SearchFilters createDefaultFilters(){
        SearchFilters filters = new SearchFilters();
        String cachedName = CurrentLocationHelper.getCachedLocationName();
        if (!TextUtils.isEmpty(cachedName)) {
            filters.setLocation(cachedName);
        } else {
            filters.setLocation(SearchFilters.defaultLocation);
        }
        filters.setDistanceRadius(SearchFilters.defaultDistanceRadius);
        filters.setDateWithinDays(SearchFilters.defaultDateWithin);
        filters.setIncludeVirtual(SearchFilters.defaultIncludeVirtual);
        filters.setSortBy(SearchFilters.defaultSortBy);
        return filters;
    }

    private static final String PREFS_NAME = "pref_name_filter";
    private static final String PREF_KEY_LOCATION = "pref_key_location";
    private static final String PREF_KEY_DISTANCE_RADIUS = "pref_key_distance_radius";
    private static final String PREF_KEY_DATE_WITHIN = "pref_key_date_within";
    private static final String PREF_KEY_INCLUDE_VIRTUAL = "pref_key_include_virtual";
    private static final String PREF_KEY_SORT_BY = "pref_key_sort_by";


    /**
     * Looks up the file through the application singleton's context on each call, so callers need
     * no Context argument.
     */
    private static SharedPreferences getPreferences() {
        Context ctx = RunnerAndroidApplication.getInstance().getApplicationContext();
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SearchFilters loadFilters() {
        SearchFilters filters = new SearchFilters();
        SharedPreferences sharedPreferences = getPreferences();
        filters.setLocation(sharedPreferences.getString(PREF_KEY_LOCATION, filters.getLocation()));
        filters.setDistanceRadius(sharedPreferences.getInt(PREF_KEY_DISTANCE_RADIUS, filters.getDistanceRadius()));
        filters.setDateWithinDays(sharedPreferences.getInt(PREF_KEY_DATE_WITHIN, filters.getDateWithinDays()));
        filters.setIncludeVirtual(sharedPreferences.getBoolean(PREF_KEY_INCLUDE_VIRTUAL, filters.isIncludeVirtual()));
        // The stored ordinal indexes SortBy.values(), so reordering the enum constants changes
        // what saved values mean. For example, a saved 1 means DISTANCE with the current order.
        filters.setSortBy(SearchFilters.SortBy.values()[sharedPreferences.getInt(PREF_KEY_SORT_BY, filters.getSortBy().ordinal())]);


        // Fall back to the cached current location when no location was stored
        if (TextUtils.isEmpty(filters.getLocation())) {
            // Reached when nothing was stored or an empty location was saved. If no cached name
            // exists either, the location stays as loaded.
            String cachedName = CurrentLocationHelper.getCachedLocationName();
            if (!TextUtils.isEmpty(cachedName)) {
                filters.setLocation(cachedName);
            }
        }

        return filters;
    }

    /**
     * Does nothing for null. Otherwise it overwrites every field in place, so every holder of the
     * same object sees the reset.
     */
    public static void resetFilters(SearchFilters searchFilters) {
        if (searchFilters != null) {
            String cachedName = CurrentLocationHelper.getCachedLocationName();
            if (!TextUtils.isEmpty(cachedName)) {
                searchFilters.setLocation(cachedName);
            } else {
                searchFilters.setLocation(SearchFilters.defaultLocation);
            }
            searchFilters.setDistanceRadius(SearchFilters.defaultDistanceRadius);
            searchFilters.setDateWithinDays(SearchFilters.defaultDateWithin);
            searchFilters.setIncludeVirtual(SearchFilters.defaultIncludeVirtual);
            searchFilters.setSortBy(SearchFilters.defaultSortBy);
        }
    }

    public static void saveFilters(SearchFilters filters) {
        if (filters != null) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(PREF_KEY_LOCATION, filters.getLocation());
            editor.putInt(PREF_KEY_DISTANCE_RADIUS, filters.getDistanceRadius());
            editor.putInt(PREF_KEY_DATE_WITHIN, filters.getDateWithinDays());
            editor.putBoolean(PREF_KEY_INCLUDE_VIRTUAL, filters.isIncludeVirtual());
            editor.putInt(PREF_KEY_SORT_BY, filters.getSortBy().ordinal());
            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // so a loadFilters right after this sees the new values.
            editor.apply();
        }
    }
}
