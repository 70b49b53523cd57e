/*
 * Sets up a MapView inside an activity whose layout comes from the subclass. The map is enabled
 * only when the device supports OpenGL ES 2 or newer and the maps library initialises. Lifecycle
 * callbacks are forwarded to the MapView, and its state travels in a nested mapData bundle. The
 * GoogleMap is fetched and configured once, with retries on later resumes, using the stored
 * satellite preference. After the map view's first layout, cameraReady becomes true and the
 * onCameraReady hook runs; the menu key toggles and saves the satellite preference.
 */
package com.pelvivio.aps.runner.ui.view.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;

import com.pelvivio.aps.c25k.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;

/**
 * Abstract base class for activities that use Google Map API
 */
public abstract class BaseMapActivity extends RunnerBaseActivity {

    /**
     * Google map object.
     */
    protected GoogleMap googleMap;

    /**
     * Map view object.
     */
    protected MapView mapView;

    /**
     * Set once in onCreate; when false, the map is never fetched or configured.
     */
    protected boolean mapEnabled;
    /**
     * True only after the map view has been laid out once following configuration.
     */
    protected boolean cameraReady;

    protected boolean satelliteView; // Satellite view mode is the user preferred map view.

    protected boolean devMapEnabled; // Whether the developer map setting is enabled

    /**
     * Its return value is used as the layout resource passed to setContentView.
     */
    protected abstract int showUpdatePrompt();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content must be set before findViewById below can return the map view.
        setContentView(showUpdatePrompt());

        int glesMajorVersion = getGlEsMajorVersion(this);

        if(glesMajorVersion < 2){
            // Google maps won't work without OpenGL ES version 2 or higher.
            Log.w("BaseMapActivity", "OpenGL ES major version " + glesMajorVersion +
                    ", map disabled");
            mapEnabled = false;
        } else if (MapsInitializer.initialize(this) != 0) {
            // Reached when MapsInitializer.initialize returns anything other than 0.
            mapEnabled = false;
        } else {
            mapEnabled = true;
        }

        // Note: you can't call this too early as R.id.mapView isn't initialized until here
        mapView = (MapView) findViewById(R.id.mapView);

        Bundle mapData = null;
        if (savedInstanceState != null) {
            // Map state saved by onSaveInstanceState under mapData; null on first creation.
            mapData = savedInstanceState.getBundle("mapData");
        }
        if (mapView != null) {
            mapView.a(mapData);
        }

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to the normal map until the menu key has toggled it.
        satelliteView = preferences.getBoolean("satellite_view", false);

        if (preferences.getBoolean("settings_dev_map", false)) {
            devMapEnabled = true;
        }

        // googleMap stays null here when the map is disabled or not yet available; onResume tries
        // again.
        setUpMapIfNeeded();
    }

    private boolean hasLocationPermission() {
        return android.support.v4.content.d_2.b(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the OpenGL ES version from the system feature entry that has no name. The major
     * version is in the upper 16 bits, so 0x00030001 gives 3. Returns 1 when that entry is absent
     * or its version is undefined.
     */
    private static int getGlEsMajorVersion(Context c) {
        int major = 1; // Assume GL ES version 1 if nothing is specified
        FeatureInfo[] infos = c.getPackageManager().getSystemAvailableFeatures();
        if (infos != null && infos.length > 0) {
            for (FeatureInfo info : infos) {
                if (info.name == null) {
                    if (info.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED) {
                        major = ((info.reqGlEsVersion & 0xffff0000) >> 16);
                    }
                    break;
                }
            }
        }
        return major;
    }

    /**
     * Call MapView.onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Unlike the other forwarding callbacks, this one also requires mapEnabled, and it retries
        // fetching the map if an earlier attempt returned null.
        if (mapEnabled && mapView != null) {
            mapView.a();
            setUpMapIfNeeded();
        }
    }

    /**
     * Call MapView.onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.b();
        }
    }

    /**
     * Call MapView.onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.c();
        }
    }

    /**
     * Call MapView.onLowMemory()
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.d();
        }
    }

    /**
     * Call MapView.onSaveInstanceState()
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Bundle mapData = new Bundle();
        if (mapView!= null) {
            mapView.b(mapData);
        }
        // mapData is always stored, and is empty when there is no map view, so onCreate finds the
        // key after any restore.
        bundle.putBundle("mapData", mapData);
        super.onSaveInstanceState(bundle);
    }


    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)  {
        boolean result=true;

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Toggles between hybrid and normal map types and persists the choice synchronously
            // with commit; the key is consumed.
            satelliteView = !satelliteView;

            SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("satellite_view", satelliteView);
            editor.commit();

            if (googleMap != null) {
                googleMap.setMapType(satelliteView ?
                        GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
            }
        } else {
            result=super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Check whether Google map can be used
     */
    private void setUpMapIfNeeded() {
        // configureMap runs only on the first successful getMap, so later calls leave an existing
        // map untouched.
        if(mapEnabled) {
            if (mapView != null) {
                // Try to obtain the map get the map.
                if (googleMap == null) {
                    googleMap = mapView.getMap();
                    if (googleMap != null) {
                        configureMap();
                    }
                }
            }
        }
    }

    private void configureMap() {
        if(mapView != null) {
            googleMap.setMapType(satelliteView ?
                    GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);

            boolean enabled = hasLocationPermission();

            googleMap.b(enabled);
            googleMap.a(false);

            UiSettings settings = googleMap.c();
            settings.d(true);
            settings.b(true);
            settings.c(true);
            settings.a(true);

            // The listener is added only while the view tree observer is alive; otherwise
            // cameraReady never becomes true.
            if(mapView.getViewTreeObserver().isAlive()) {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @SuppressLint("NewApi")
                            @Override
                            public void onGlobalLayout() {
                                // API 16 renamed the removal method, so the older name is used
                                // below that level; removing the listener first makes the callback
                                // one-shot.
                                if(Build.VERSION.SDK_INT < 16) {
                                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                } else {
                                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }

                                cameraReady = true;
                                onCameraReady();
                            }

                        });
            }

        }
    }

    /**
     * Hook for subclasses; it runs on the main thread once the map view has been laid out.
     */
    protected void onCameraReady() {
        Log.i("BaseMapActivity", "onCameraReady");
    }
}
