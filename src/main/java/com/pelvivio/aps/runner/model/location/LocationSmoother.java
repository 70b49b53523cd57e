/*
 * Smooths successive location samples in place with a LocationFilter sized by minAccuracy, feeding
 * it the seconds elapsed between samples.
 */
package com.pelvivio.aps.runner.model.location;

import android.location.Location;

import smoothing.LocationFilter;
import smoothing.LocationFilters;

/**
 * Smooth location samples based on time
 */
public class LocationSmoother {

    private LocationFilter filter;
    private double minAccuracy;
    /**
     * -1 means no earlier sample has been seen, so the first sample passes through unchanged and
     * only records its time.
     */
    private long lastTime = -1;
    private double[] coords = new double[2];

    public LocationSmoother(double minAccuracy) {
        this.minAccuracy = minAccuracy;
        this.filter = LocationFilters.create(minAccuracy);
    }

    public Location smooth(Location location) {
        // A minAccuracy of 0 or less turns smoothing off, and every location is returned
        // untouched.
        if (minAccuracy > 0) {
            if (lastTime >= 0) {
                // Apply smoother only if last sample is available
                LocationFilters.update(filter, location.getLatitude(), location.getLongitude(),
                    (location.getTime() - lastTime) / 1000.0);
                LocationFilters.getLatLong(filter, coords);

                // The caller's Location object is changed and returned. The step fed to the filter
                // is in seconds: times of 10,000 and 12,500 ms give 2.5.
                location.setLatitude(coords[0]);
                location.setLongitude(coords[1]);
            }
            lastTime = location.getTime();
        }
        return location;
    }

    public LocationSmoother() {
        // With no argument, 5 is used as minAccuracy.
        this(5d);
    }
}
