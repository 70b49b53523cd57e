/*
 * Finds a readable name for the device's current location and caches it in the default
 * SharedPreferences for one hour. fetchLocationNameIfNeeded starts a lookup only when no fresh
 * name is cached and location permission is granted. requestLocationName asks LocationOnceFetcher
 * for one fix within 3000 ms, then reverse-geocodes it on a background task. A found name is
 * cached and posted through StringValueEvent; each failure path posts null instead. The name and
 * its save time are kept as a pair under two preference keys, and cacheLocationName writes or
 * clears them together.
 */
package com.pelvivio.aps.runner.model.location;

import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import app.content.PermissionHelper;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.StringValueEvent;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.IOException;
import java.util.List;

public class CurrentLocationHelper {

    private static final String TAG = "g";

    private static Location lastLocation;

    public static String getCachedLocationName() {
        String result = "";

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RunnerAndroidApplication.getInstance());
        long cacheTime = preferences.getLong("PREFERENCE_CACHED_LOCATION_TIME", 0);
        // A save time of 0 means nothing is cached. The limit is 1*60*60*1000 = 3,600,000 ms, so a
        // name saved 30 minutes ago is returned, while one saved 61 minutes ago gives "".
        if (cacheTime > 0 && (System.currentTimeMillis() - cacheTime) < 1 * 60 * 60 * 1000) {
            result = preferences.getString("PREFERENCE_CACHED_LOCATION", "");
        }
        return result;
    }

    public static void fetchLocationNameIfNeeded() {
        if (TextUtils.isEmpty(getCachedLocationName()) && PermissionHelper.hasLocationPermission(
                RunnerAndroidApplication.getInstance())) {
            CurrentLocationHelper helper = new CurrentLocationHelper();
            helper.requestLocationName();
        }
    }

    private void notifyFailure() {
        StringValueEvent.post(null);
    }

    private void notifyLocationName(String name) {
        StringValueEvent.post(name);
    }

    /**
     * A null or empty name resets the time to 0 and the name to "", which getCachedLocationName
     * then reads as no cache. apply writes in the background without blocking the caller.
     */
    public static void cacheLocationName(String name) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RunnerAndroidApplication.getInstance());
        final SharedPreferences.Editor editPrefs = prefs.edit();
        if (TextUtils.isEmpty(name)) {
            editPrefs.putLong("PREFERENCE_CACHED_LOCATION_TIME", 0);
            editPrefs.putString("PREFERENCE_CACHED_LOCATION", "");
        } else {
            editPrefs.putLong("PREFERENCE_CACHED_LOCATION_TIME", System.currentTimeMillis());
            editPrefs.putString("PREFERENCE_CACHED_LOCATION", name);
        }
        editPrefs.apply();
    }

    /**
     * Joins locality, admin area and country code with ", ", skipping empty parts so no stray
     * commas appear. For example, "Austin", "Texas", "US" gives "Austin, Texas, US", and a missing
     * locality gives "Texas, US". A null address gives "". With usOnly set, an address with an
     * empty or non-"US" country code also gives "".
     */
    public static String formatAddress(final Address address, final boolean usOnly) {
        String current = "";
        if (address != null) {
            String country = address.getCountryCode();

            if (!(usOnly && (TextUtils.isEmpty(country) || !country.equals("US")))) {
                // Build UI location name
                if (!TextUtils.isEmpty(address.getLocality())) {
                    current = address.getLocality();
                }
                if (!TextUtils.isEmpty(address.getAdminArea())) {
                    if (!TextUtils.isEmpty(current)) {
                        current += ", " + address.getAdminArea();
                    } else {
                        current += address.getAdminArea();
                    }
                }
                if (!TextUtils.isEmpty(country)) {
                    if (!TextUtils.isEmpty(current)) {
                        current += ", " + country;
                    } else {
                        current += country;
                    }
                }
            }
        }
        return current;
    }

    public void requestLocationName() {
        LocationOnceFetcher locationFetcher = new LocationOnceFetcher();

        // A null location reaches this callback when the fetcher's timeout finds no last known
        // fix. A real fix is stored and then reverse-geocoded off the calling thread.
        boolean success = locationFetcher.requestLocation(location -> {
            if (location == null) {
                notifyFailure();
            } else {
                lastLocation = location;
                new ReverseGeocodeTask().execute(location);
            }
        }, 3000);

        // false means neither provider is enabled or fine location permission is missing. No
        // callback will follow, so failure is reported here.
        if (!success) {
            notifyFailure();
        }
    }

    /**
     * Geocoder lookups block on I/O, so the lookup runs in doInBackground and its result is
     * handled in onPostExecute.
     */
    private class ReverseGeocodeTask extends AsyncTask<Location, Void, String> {

        @Override
        protected String doInBackground(Location... params) {
            try {
                Location loc = params[0];
                Geocoder geocoder = new Geocoder(RunnerAndroidApplication.getInstance());
                List<Address> addresses;
                // Asks for at most one address. An IOException, such as an unreachable geocoding
                // backend, is logged and ends in a null result.
                addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);

                if (addresses != null && !addresses.isEmpty()) {
                    return formatAddress(addresses.get(0), false);
                }
            } catch (IOException e) {
                Log.w(TAG, "Can not get address", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String name) {
            // A null or empty name, whether from a failed lookup or an address with no usable
            // parts, is reported as failure and is not cached.
            if (TextUtils.isEmpty(name)) {
                notifyFailure();
            } else {
                cacheLocationName(name);
                notifyLocationName(name);
            }
        }
    }

}
