package com.pelvivio.aps.runner.model.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.pelvivio.aps.runner.RunnerAndroidApplication;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A utility class that wraps up the standard Android boilerplate required for
 * implementing the common task of requesting one location fix from the device's
 * network and/or GPS location provider.
 */
public class LocationOnceFetcher {

    /**
     * Tag is used only for the warning logs below.
     */
    private final static String TAG = "c";

    public interface LocationCallback {

        /**
         * Passes the fetched location as a parameter, or null if none was found
         */
        public void onLocation(final Location location);
    }

    // Location manager
    private LocationManager locationManager;
    private LocationCallback callback;
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;

    private Timer timer;

    /**
     * Initiate a location request (with timeout).
     */
    public boolean requestLocation(final LocationCallback callback, final long timeout) {
        // One instance serves one request at a time; a second call replaces the callback and timer
        // fields.
        this.callback = callback;

        // Reference the system location manager
        if (locationManager == null) {
            locationManager = (LocationManager) RunnerAndroidApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        }

        // Get network and gps status - exceptions thrown if no supporting
        // hardware or permissions exist.
        try {
            // gpsEnabled and networkEnabled stay at their previous values if the check throws,
            // false on a new instance.
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Log.w(TAG, "GPS_PROVIDER issue", e);
        }
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Log.w(TAG, "NETWORK_PROVIDER issue", e);
        }
        // Returns false without invoking the callback; the caller must handle that path itself.
        if (!gpsEnabled && !networkEnabled) {
            return false;
        }

        if (androidx.core.content.ContextCompat.checkSelfPermission(RunnerAndroidApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // Enable status checks in two providers, register listener
        if (gpsEnabled) {
            // Both providers share one listener, so the first fix from either ends the request.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, singleListener);
        }
        if (networkEnabled) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, singleListener);
        }

        // Set up the timeout
        timer = new Timer();
        // The timer runs on its own thread, so the fallback delivery does not happen on the main
        // thread.
        timer.schedule(new LocationTimeoutTask(), timeout);

        return true;
    }

    /**
     * Static, so the last delivered non-null fix is shared by all instances; a null delivery
     * leaves it unchanged.
     */
    private static Location lastLocation;

    private void deliver(Location location) {
        callback.onLocation(location);
        if (location != null) {
            lastLocation = location;
        }
    }

    class LocationTimeoutTask extends TimerTask {

        @Override
        public void run() {
            Location net;
            Location gps;

            // Remove updates
            if (androidx.core.content.ContextCompat.checkSelfPermission(RunnerAndroidApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(singleListener);
            }

            // On timeout, falls back to each enabled provider's last known fix and picks the newer
            // one; ties go to network.
            gps = gpsEnabled ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
            net = networkEnabled ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;

            // deliver best recent location to callback
            if (gps != null && net != null) {      // got both, pick most recent one
                if (gps.getTime() > net.getTime()) {
                    deliver(gps);
                } else {
                    deliver(net);
                }
            } else if (gps != null) {              // got only gps
                deliver(gps);
            } else if (net != null) {              // got only net
                deliver(net);
            } else {
                deliver(null);                      // got neither
            }
        }
    }

    LocationListener singleListener = new LocationListener() {

        @Override
        public void onLocationChanged(final Location location) {

            // Cancelling first keeps the timeout task from delivering a second result.
            timer.cancel();  // Stop the timer.
            deliver(location);

            // Remove updates as requested.
            if (androidx.core.content.ContextCompat.checkSelfPermission(RunnerAndroidApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(this);
            }
        }

        @Override
        public void onProviderDisabled(final String provider) {
            // Unused
        }

        @Override
        public void onProviderEnabled(final String provider) {
            // Unused
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
            // Unused
        }
    };
}
