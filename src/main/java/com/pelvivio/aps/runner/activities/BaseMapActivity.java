/*
 * Hosts a map view inside a layout supplied by the subclass, and turns the map on only when the
 * device reports OpenGL ES 2 or newer and MapsInitializer succeeds. onCreate decides mapEnabled,
 * reads the satellite and dev-map preferences, then tries to obtain and configure the map.
 * onResume tries again, so a map that was unavailable at creation can be picked up later. Each
 * lifecycle callback makes one call on mapView when the layout contains it, and the menu key flips
 * between hybrid and normal map types and stores the choice.
 */
package com.pelvivio.aps.runner.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import com.pelvivio.aps.c25k.R;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;

public abstract class BaseMapActivity extends RunnerBaseActivity {

  /**
   * Null until mapView.getMap() returns a map while mapEnabled is true; once set, it is configured
   * once and reused.
   */
  protected GoogleMap map;

  protected MapView mapView;

  protected boolean mapReady;

  protected boolean mapEnabled;

  protected boolean devMode;

  protected boolean satelliteView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must run before the findViewById below; a layout without R.id.mapView leaves mapView null,
    // and every map step is then skipped.
    setContentView(getContentLayoutId());

    try {
      int glEsMajorVersion = getGlEsMajorVersion(this);
      // Example: a reqGlEsVersion of 0x00020000 gives major 2 and enables the map, while no usable
      // entry keeps the default of 1 and disables it.
      if (glEsMajorVersion < 2) {
        Log.w("BaseMapActivity", "OpenGL ES major version " + glEsMajorVersion + ", map disabled");
        mapEnabled = false;
      } else {
        // Initialize maps before onCreate is called on the child.
        MapsInitializer.initialize(this);
        mapEnabled = true;
      }
    } catch (GooglePlayServicesNotAvailableException ex) {
      // Unable to load the service. Ignore and disable the map.
      mapEnabled = false;
    }

    mapView = (MapView) findViewById(R.id.mapView);
    if (mapView != null) {
      mapView.a(savedInstanceState);
    }

    // Get preference on if to show satellite view
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Both preferences default to false when never written, and devMode is only ever set to true
    // here, never back to false.
    satelliteView = prefs.getBoolean("satellite_view", false);
    if (prefs.getBoolean("settings_dev_map", false)) {
      devMode = true;
    }

    setUpMapIfNeeded();
  }

  /**
   * Scans the system features for the entry whose name is null, which Android uses to report the
   * OpenGL ES version, and takes the upper 16 bits of its reqGlEsVersion as the major version.
   * Returns 1 when there is no such entry or its version is undefined.
   */
  private static int getGlEsMajorVersion(Context context) {
    int major = 1;
    FeatureInfo[] featureInfos = context.getPackageManager().getSystemAvailableFeatures();
    if (featureInfos != null && featureInfos.length > 0) {
      for (FeatureInfo featureInfo : featureInfos) {
        if (featureInfo.name != null) {
          continue;
        }
        if (featureInfo.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED) {
          major = (featureInfo.reqGlEsVersion & 0xffff0000) >> 16;
        }
        // Stops at the first nameless entry even when its version is undefined.
        break;
      }
    }
    return major;
  }

  protected abstract int getContentLayoutId();

  @Override
  protected void onResume() {
    super.onResume();
    if (mapView != null) {
      mapView.a();
      setUpMapIfNeeded();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (mapView != null) {
      mapView.b();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mapView != null) {
      mapView.c();
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (mapView != null) {
      mapView.d();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mapView != null) {
      mapView.b(outState);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = false;
    switch (keyCode) {
      case KeyEvent.KEYCODE_MENU:
        // The toggled value is written with commit, which writes synchronously, before the map
        // type changes; with no map yet, only the preference changes.
        satelliteView = !satelliteView;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("satellite_view", satelliteView);
        editor.commit();
        if (map != null) {
          map.setMapType(satelliteView
                  ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
        }
        result = true;
        break;

      default:
        result = super.onKeyDown(keyCode, event);
    }

    return result;
  }

  private void setUpMapIfNeeded() {
    // The map == null check limits setupMap to one run per activity instance, even though this is
    // called from both onCreate and onResume.
    if (mapEnabled && mapView != null && map == null) {
      map = mapView.getMap();
      if (map != null) {
        setupMap();
      }
    }
  }

  private void setupMap() {
    if (mapView != null) {
      // Uses the satelliteView value read from preferences in onCreate, so the saved choice is
      // restored.
      map.setMapType(satelliteView
              ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
      map.b(true);
      map.a(false);
      UiSettings settings = map.c();
      settings.d(true);
      settings.b(true);
      settings.c(true);
      settings.a(true);

      // Wait until the map view has been laid out.
      if (mapView.getViewTreeObserver().isAlive()) {
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new MapLayoutListener(this));
      }
    }
  }

  /**
   * Called when the camera view of the map is ready to be modified.
   */
  protected void onCameraReady() {
    // Protected so subclasses can replace this default, which only logs.
    Log.i("BaseMapActivity", "onCameraReady");
  }
}
