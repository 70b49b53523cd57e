/*
 * Turns recorded TrackPoints into map polylines and a camera update that frames them.
 * buildSegments splits the track into lists of LatLng and appends signal values to a list supplied
 * by the caller. With a positive factor it smooths points through one LocationFilter and starts a
 * new segment at each signal crossing; otherwise it keeps raw points and starts a new segment at a
 * -100 signal. addPolyline draws one segment, dotted when asked, and boundsFor computes the
 * latitude/longitude box of drawn polylines, falling back to a fixed box.
 */
package com.pelvivio.aps.runner.model.location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import smoothing.LocationFilter;
import smoothing.LocationFilters;

public class MapRouteHelper {

    public static final PatternItem DOT = new Dot();
    public static final PatternItem GAP = new Gap(15);
    /**
     * The dotted style repeats a 15-pixel gap followed by a dot.
     */
    public static final List<PatternItem> PATTERN = Arrays.asList(GAP, DOT);

    static {
        new Dash(20);
    }

    /**
     * Returns null for a null or empty track. Otherwise segmentSignals must be non-null, because
     * both branches add to it.
     */
    public static List<List<LatLng>> buildSegments(ArrayList<TrackPoint> trackPoints, double factor, List<Integer> segmentSignals) {
        if (trackPoints == null || trackPoints.size() < 1) {
            return null;
        }
        List<List<LatLng>> segments = new ArrayList<List<LatLng>>();

        if (factor > 0) {
            // One filter is shared by all segments; it is not reset when a new segment begins.
            LocationFilter filter = LocationFilters.create(factor);

            List<LatLng> current = new ArrayList<LatLng>();
            double[] coords = new double[2];
            long lastTime = 0;
            int lastSignal = -1;
            for (TrackPoint point : trackPoints) {
                int signal = point.getValue();
                // A new segment begins at the first point and at every crossing between signal > -1
                // and signal <= -1, and its signal is recorded.
                if (segments.isEmpty() || signal > -1 && lastSignal <= -1 || lastSignal > -1 && signal <= -1) {
                    segmentSignals.add(signal);
                    // Example: signals 3, 3, -1, -1, 5 give segments [p0,p1], [p2,p3] and [p4],
                    // and the signals added are 3, -1 and 5.
                    lastTime = 0;
                    current = new ArrayList<LatLng>();
                    segments.add(current);
                }

                LatLng loc = point.getPosition();
                // The filter is used only when the previous point's signal is not exactly -1. In
                // the example above, p1 and p2 are smoothed, while p0, p3 and p4 keep their raw
                // positions.
                if (lastSignal != -1) {
                    LocationFilters.update(
                            filter,
                            loc.latitude,
                            loc.longitude,
                            (point.getTime() - lastTime) / 1000.0);
                    LocationFilters.getLatLong(filter, coords);
                    current.add(new LatLng(coords[0], coords[1]));
                } else {
                    current.add(loc);
                }
                lastTime = point.getTime();
                lastSignal = signal;
            }
        } else {
            List<LatLng> current = new ArrayList<LatLng>();
            for (int i = 0; i < trackPoints.size(); ++i) {
                TrackPoint point = trackPoints.get(i);
                // Once there is a possible destroyed signal, close this segment, start a new one
                if (point.getValue() == -100) {
                    // And save to the route list.
                    if (current.size() > 1) {
                        // Save the previous lost network signal -100 to build dashed line
                        segmentSignals.add(-101);
                        // Example: signals 5, 5, -100, 5 close [p0,p1] at the -100 point, and
                        // [p2,p3] is added at the end. segmentSignals becomes 5, 5, -101, -100, 5,
                        // so it has one entry per point plus one marker per closed segment, not
                        // one per segment.
                        segments.add(current);
                        current = new ArrayList<LatLng>();
                    }
                }
                int signal = point.getValue();

                // Add current point signal to current segment.
                current.add(point.getPosition());
                segmentSignals.add(signal);
            }

            // 把未完成的record也加入集合
            if (current.size() > 1) {
                // A trailing segment of a single point is dropped, so a one-point track gives an
                // empty list rather than null.
                segments.add(current);
            }
        }
        return segments;
    }

    /**
     * Fewer than two points cannot form a line, so null is returned and nothing is drawn. With
     * geodesic off, segments are drawn as straight lines on the map projection.
     */
    public static Polyline addPolyline(GoogleMap map, LatLng[] points, int color, float width, boolean dash) {
        if (points == null || points.length < 2) {
            return null;
        }

        // Build polyline for this segment
        PolylineOptions options = new PolylineOptions();
        options.color(color);
        options.width(width);
        options.geodesic(false);
        options.add(points);
        if (dash) {
            options.pattern(PATTERN);
        }
        return map.addPolyline(options);
    }

    public static CameraUpdate boundsFor(MapView view, List<Polyline> polylines) {
        if (polylines == null || view == null) {
            return null;
        }

        // The starting values lie outside the valid latitude and longitude ranges, so the first
        // real point replaces all four. has becomes true once any point is seen.
        double minLatitude = 81000000, maxLatitude = -81000000, minLongitude = 181000000, maxLongitude = -181000000;
        boolean has = false;
        for (Polyline polyline : polylines) {
            if (polyline == null || polyline.getPoints() == null || polyline.getPoints().isEmpty()) continue;
            for (LatLng p : polyline.getPoints()) {
                final double lat = p.latitude;
                final double lng = p.longitude;

                if (lat < minLatitude) {
                    minLatitude = lat;
                    has = true;
                }
                if (lat > maxLatitude) {
                    maxLatitude = lat;
                    has = true;
                }
                if (lng < minLongitude) {
                    minLongitude = lng;
                    has = true;
                }
                if (lng > maxLongitude) {
                    maxLongitude = lng;
                    has = true;
                }
            }
        }

        // With no points in any polyline, the fixed box below is used.
        if (!has) {
            return defaultBounds();
        }

        // The padding is 19% of the smaller view side. For example, a 1080x720 view gives
        // min(205.2, 136.8), which is 136 pixels.
        int padding = (int) Math.min(view.getWidth() * 0.19, view.getHeight() * 0.19);
        CameraUpdate movement = CameraUpdateFactory.newLatLngBounds(
                new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude,
                                                                                   maxLongitude)),
                padding);
        return movement;
    }

    /**
     * A fixed box with corners (23, -131) and (50, -61), framed with no padding.
     */
    public static final CameraUpdate defaultBounds() {
        return CameraUpdateFactory.newLatLngBounds(
                new LatLngBounds(new LatLng(23, -131), new LatLng(50,
                                                                      -61)),
                0);
    }
}
