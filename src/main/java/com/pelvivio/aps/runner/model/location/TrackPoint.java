/*
 * Holds one recorded track sample: its map position, time and an integer signal value that
 * MapRouteHelper uses to split and mark route segments. The constructor takes speed and heading
 * too, but keeps only position, value and time, and no setters exist.
 */
package com.pelvivio.aps.runner.model.location;

import android.graphics.Paint;

import com.google.android.gms.maps.model.LatLng;

public class TrackPoint {
    private LatLng position;
    private long time;
    private int value;

    private static Paint paint = new Paint();

    static {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        paint.setAntiAlias(false);
    }

    public TrackPoint(LatLng position, float speed, float heading, int value, long time) {
        this.position = position;
        this.value = value;
        this.time = time;
    }

    public LatLng getPosition() {
        return this.position;
    }

    public long getTime() {
        return this.time;
    }

    public int getValue() {
        return value;
    }
}
