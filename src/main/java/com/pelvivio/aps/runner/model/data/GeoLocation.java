package com.pelvivio.aps.runner.model.data;

import android.util.Log;

import java.io.Serializable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Latitude, longitude and optional display name of a place; Serializable so it can be stored or
 * passed as one value.
 */
public class GeoLocation implements Serializable {
    private static final long serialVersionUID = 2157187894948349868L;

    private double latitude;
    private double longitude;

    private String name;

    /**
     * Ctor.
     */
    public GeoLocation() {
    }

    /**
     * Helper to compare 2 GeoLocation objects.
     * @param rhs the GeoLocation to compare against
     * @return true when latitude, longitude and name all match; note that this
     *         does not override {@link Object#equals(Object)}.
     */
    public boolean equals(GeoLocation rhs) {
        if (this == rhs) {
            return true;
        }
        if (rhs == null) {
            return false;
        }

        // Comparing the raw bit patterns makes NaN equal to NaN and keeps 0.0 distinct from -0.0,
        // unlike ==.
        if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(rhs.latitude))
            return false;
        if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(rhs.longitude))
            return false;

        if (name == null) {
            if (rhs.name != null) {
                return false;
            }
        } else if (!name.equals(rhs.name)) {
            return false;
        }

        return true;
    }

    /**
     * @return the latitude.
     */
    public double getLatitude() {
        return this.latitude;
    }

    /**
     * @return the longitude.
     */
    public double getLongitude() {
        return this.longitude;
    }

    /**
     * @return the name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * @param latitude the latitude.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * @param longitude the longitude.
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * @param name the name to set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Builds a location from a geocoding JSON result; keys are matched without regard to case, and
     * keys that are absent leave the fields at null and 0.0.
     */
    public GeoLocation(JSONObject myObject) {
        Iterator it = myObject.keys();
        try {
            while(it.hasNext()) {
                String curKey = (String)it.next();
                if (curKey.equalsIgnoreCase("formatted_address")) {
                    // The lookup uses the exact lower-case key, so a key that differs only in case
                    // matches the test but then throws JSONException here.
                    this.name = myObject.getString("formatted_address");
                } else if (curKey.equalsIgnoreCase("geometry")) {
                    JSONObject geometry = myObject.getJSONObject("geometry");
                    Iterator geomIter = geometry.keys();
                    while(geomIter.hasNext()) {
                        String geomKey = (String)geomIter.next();
                        if (geomKey.equalsIgnoreCase("location")) {
                            JSONObject location = geometry.getJSONObject("location");
                            // getDouble accepts "lat" and "lng" whether they hold integers or
                            // decimals.
                            this.latitude = location.getDouble("lat");
                            this.longitude = location.getDouble("lng");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.w("GeoLocation", "Json error", e);
        }
    }
}
