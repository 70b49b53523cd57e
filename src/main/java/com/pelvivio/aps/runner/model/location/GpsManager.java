/*
 * Wraps the LocationManager GPS provider: it registers for raw fixes and for engine status events,
 * and turns them into Status values for a GpsCallback. Fixes go to the callback straight away.
 * Status values are forwarded, and remembered, only while tracking is on, which startTracking and
 * pauseTracking control. A 15 s timeout is re-armed after each fix and each dispatched status, and
 * reports FAILED, or keeps DISABLE, when neither arrives. Registration starts in the constructor
 * and can be repeated through requestUpdates or refresh; release unregisters and cancels the
 * timeout.
 */
package com.pelvivio.aps.runner.model.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import app.content.PermissionHelper;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;

public class GpsManager implements LocationListener, GpsStatus.Listener {
    private static final String TAG = GpsManager.class.getSimpleName();

    /**
     * How long the manager waits with no fix or dispatched status before timeoutRunnable reports a
     * failure.
     */
    private static final long TIMEOUT = 15000;
    /**
     * With the minimum distance and minimum time both 0, the provider may deliver every fix it
     * produces.
     */
    private static final float DISTANCE_MIN = 0;
    private static final long TIME_MIN = 0;
    /**
     * Once a fix has been seen, satellite-status events that arrive more than this long after the
     * last fix report FAILED.
     */
    private static final long FIX_TIMEOUT = 15000;

    private Context context;
    private GpsCallback callback;
    private LocationManager locationManager;
    private Location lastLocation;
    /**
     * A Handler created with no arguments binds to the Looper of the constructing thread, so the
     * manager must be built on a thread that has one, usually the main thread.
     */
    private Handler handler = new Handler();
    private long lastFixTime;
    /**
     * Holds the last status actually dispatched. It changes only while tracking and starts as
     * ENABLE.
     */
    private Status status = Status.ENABLE;
    private boolean tracking = false;

    /**
     * Keeps DISABLE if that was the last status and reports FAILED otherwise. While tracking,
     * dispatchStatus re-arms this runnable, so it keeps firing every TIMEOUT until a fix arrives
     * or release is called.
     */
    private Runnable timeoutRunnable = () -> dispatchStatus(Status.DISABLE.equals(status) ? status : Status.FAILED);

    /**
     * Prevents registering the listeners twice. It is set only after requestLocationUpdates
     * succeeds and is cleared by release.
     */
    private boolean requesting = false;

    /**
     * From API 24 the engine's events come through GnssStatus (the GpsStatus listener is refused
     * from API 31); they are handed on as the GpsStatus events onGpsStatusChanged reads.
     */
    private Object gnssCallback;

    public enum Status {
        ENABLE, DISABLE, STARTED, STOPPED, FIRSTFIXED, FAILED
    }

    public interface GpsCallback {
        void onLocation(Location location);

        void onStatus(Status status);
    }

    public static Intent getLocationSettingsIntent() {
        return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    private boolean hasLocationPermission() {
        // Only fine location permission counts; coarse-only access is treated as no permission.
        return androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isGpsEnabled() {
        final LocationManager locationManager = (LocationManager) RunnerAndroidApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // Returns false when the system gives no LocationManager.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void checkBackgroundPermission() {
        // On API 29 and later, a missing background permission only shows a toast; updates are
        // still requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            Toast.makeText(context, context.getString(R.string.text_message_no_background_permission), Toast.LENGTH_SHORT).show();
        }
    }

    public GpsManager(Context context, GpsCallback callback) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        this.callback = callback;
        // A null callback is replaced by a no-op one, so events can be forwarded without a null
        // check.
        if (this.callback == null) {
            this.callback = new GpsCallback() {

                @Override
                public void onLocation(Location location) {

                }

                @Override
                public void onStatus(Status status) {

                }
            };
        }

        // Listeners are registered at once, but status dispatches are dropped until startTracking
        // sets tracking.
        requestUpdates();
    }

    public void reset() {

    }

    /**
     * Removes the pending runnable first, so at most one timeout is queued at a time.
     */
    private void rescheduleTimeout() {
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, TIMEOUT);
    }

    public void release() {
        // Listener removal needs the permission, while the timeout is cancelled whether or not
        // permission is still granted.
        if (hasLocationPermission()) {
            locationManager.removeUpdates(this);
            if (gnssCallback != null) {
                locationManager.unregisterGnssStatusCallback((GnssStatus.Callback) gnssCallback);
            } else {
                locationManager.removeGpsStatusListener(this);
            }
            requesting = false;
        }
        handler.removeCallbacks(timeoutRunnable);
    }

    public void requestUpdates() {
        if (!requesting && hasLocationPermission()) {
            checkBackgroundPermission();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Reuses one callback instance across registrations, so release unregisters the
                // same object that was registered.
                if (gnssCallback == null) {
                    gnssCallback = new GnssStatus.Callback() {
                        @Override
                        public void onStarted() {
                            onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
                        }

                        @Override
                        public void onStopped() {
                            onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
                        }

                        @Override
                        public void onFirstFix(int ttffMillis) {
                            onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
                        }

                        @Override
                        public void onSatelliteStatusChanged(GnssStatus gnssStatus) {
                            onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
                        }
                    };
                }
                locationManager.registerGnssStatusCallback((GnssStatus.Callback) gnssCallback);
            } else {
                locationManager.addGpsStatusListener(this);
            }
            // A failure is logged and leaves requesting false, so a later call tries again.
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TIME_MIN, DISTANCE_MIN, this);
                requesting = true;
            } catch (Exception e) {
                Log.e(TAG, "request location provider error", e);
            }
        }
        if (hasLocationPermission() && isGpsEnabled()) {
            dispatchStatus(Status.ENABLE);
        } else {
            dispatchStatus(Status.DISABLE);
        }
    }

    public boolean isLocating() {
        return hasLocationPermission() && isGpsEnabled();
    }

    public void refresh() {
        requestUpdates();
        if (hasLocationPermission() && isGpsEnabled()) {
            dispatchStatus(Status.ENABLE);
        } else {
            dispatchStatus(Status.DISABLE);
        }
    }

    /**
     * Start reporting location and status
     */
    public void startTracking() {
        // Tracking is set after requestUpdates, so the status sent inside requestUpdates is
        // dropped when tracking was off. The explicit dispatch below is the one that reaches the
        // callback.
        requestUpdates();
        tracking = true;
        if (hasLocationPermission() && isGpsEnabled()) {
            dispatchStatus(Status.ENABLE);
        } else {
            dispatchStatus(Status.DISABLE);
        }
    }

    /**
     * Pause reporting location and status
     */
    public void pauseTracking() {
        // Only status reporting pauses. onLocationChanged does not check tracking, so fixes still
        // reach the callback and still re-arm the timeout.
        tracking = false;
    }

    public void resendStatus() {
        // Re-sends the remembered status; like every dispatch, it has no effect while tracking is
        // off.
        dispatchStatus(status);
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                dispatchStatus(Status.STARTED);
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                dispatchStatus(Status.STOPPED);
                break;
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                dispatchStatus(Status.FIRSTFIXED);
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // Example: the last fix came at elapsed 20,000 ms and a satellite event arrives at
                // 40,000 ms. Since 20,000 > 15,000, FAILED is sent, unless the status is DISABLE.
                // Before any fix, lastLocation is null and nothing is sent.
                if (lastLocation != null && (SystemClock.elapsedRealtime() - lastFixTime > FIX_TIMEOUT)) {
                    dispatchStatus(Status.DISABLE.equals(status) ? status : Status.FAILED);
                }
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        // elapsedRealtime is monotonic, so changes to the wall clock do not affect the FIX_TIMEOUT
        // check.
        lastFixTime = SystemClock.elapsedRealtime();
        if (callback != null) {
            callback.onLocation(location);
        }
        rescheduleTimeout();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderDisabled(String s) {
        // Events for other providers are ignored, because only GPS updates were requested.
        if (LocationManager.GPS_PROVIDER.equals(s)) {
            dispatchStatus(Status.DISABLE);
        }
    }

    @Override
    public void onProviderEnabled(String s) {
        if (LocationManager.GPS_PROVIDER.equals(s)) {
            dispatchStatus(Status.ENABLE);
        }
    }

    private void dispatchStatus(Status status) {
        // While not tracking, the new status is not stored either, so a later resendStatus sends
        // the older value.
        if (tracking && callback != null) {
            this.status = status;
            callback.onStatus(status);
            rescheduleTimeout();
        }
    }
}
