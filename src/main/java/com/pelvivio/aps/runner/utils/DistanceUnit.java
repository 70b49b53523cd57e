/*
 * Chooses imperial or metric distance units from the distance-unit preference, falling back to the
 * device locale's country when the preference holds anything else. The two static instances have
 * no fields, so they serve only as markers for the choice.
 */
package com.pelvivio.aps.runner.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvivio.aps.runner.RunnerAndroidApplication;

import java.util.Locale;

public class DistanceUnit {
    public static DistanceUnit current() {
        return fromPreferences(RunnerAndroidApplication.getInstance());
    }

    public static DistanceUnit fromPreferences(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the exact strings imperial and metric pick a unit; the auto default and any other
        // value go to the locale check.
        String unit = sharedPref.getString("settings_distance_unit", "auto");
        if ("imperial".equals(unit))
            return DistanceUnit.imperial;
        else if ("metric".equals(unit))
            return DistanceUnit.metric;
        return fromLocale();
    }

   public static DistanceUnit fromLocale() {
        // US, LR and MM map to imperial; every other country code maps to metric.
        String country = Locale.getDefault().getCountry();
        if("US".equals(country))
            return DistanceUnit.imperial;
        if("LR".equals(country))
            return DistanceUnit.imperial;
        if("MM".equals(country))
            return DistanceUnit.imperial;
       return DistanceUnit.metric;
   }

    public static DistanceUnit imperial = new DistanceUnit();

    public static DistanceUnit metric = new DistanceUnit();
}
