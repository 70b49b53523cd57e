/*
 * Shows an event's location as a map with one marker at its coordinates, plus an address line
 * built from address, city and state. newInstance stores the five values in the arguments.
 * onViewCreated binds the views, starts the MapView and then calls loadArguments, which fills the
 * text and begins the asynchronous map setup. Tapping the text or the map opens an external maps
 * app through a geo intent. The fragment's pause, resume, low-memory and destroy callbacks are
 * passed on to the MapView.
 */
package com.pelvivio.aps.runner.ui.widget.event;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvivio.aps.c25k.R;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public class MapFragment2 extends Fragment {
    private static final String TAG = MapFragment2.class.getSimpleName();
    /**
     * Read from the arguments and shared by the map callback and openMapsApp; they stay 0.0 when
     * there are no arguments.
     */
    double latitude;
    double longitude;
    MapView mapView;
    /**
     * Assigned only inside the getMapAsync callback, so it is null until the map is ready.
     */
    private GoogleMap googleMap;
    private TextView addressView;

    private void openMapsApp() {
        String fmt = "geo:%f, %f?q=%f,%f";
        // Locale.ENGLISH keeps the decimal separator a dot in every locale, and %f prints six
        // decimals: latitude 40.5 and longitude -74.25 give "geo:40.500000,
        // -74.250000?q=40.500000,-74.250000".
        String uri = String.format(Locale.ENGLISH, fmt, latitude, longitude, latitude, longitude);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        getContext().startActivity(intent);
    }

    /**
     * Must run after onViewCreated has assigned addressView and mapView, because it uses both.
     * Without arguments, neither the text nor the map is set.
     */
    private void loadArguments() {
        Bundle args = getArguments();
        if (args != null) {
            latitude = args.getDouble("args.event.latitude");
            longitude = args.getDouble("args.event.longitude");
            String address = args.getString("args.event.address");
            String city = args.getString("args.event.city");
            String state = args.getString("args.event.state");
            String addr = formatAddress(address, city, state);
            addressView.setText(addr);
            initMap();
        }
    }

    private void initMap() {
        // The callback runs once the map is ready, after this method has returned, so the marker
        // and camera are set up there.
        mapView.getMapAsync(map -> {
            googleMap = map;
            // With the built-in toolbar off, a tap on the map reaches the external app only
            // through openMapsApp.
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.setOnMapClickListener((GoogleMap.OnMapClickListener) point -> openMapsApp());
            LatLng latLng = new LatLng(latitude, longitude);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            googleMap.addMarker(markerOptions);
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(latLng);
            builder.zoom(12.0F);
            CameraPosition cameraPosition = builder.build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        });
    }

    /**
     * The keys written here must match the ones loadArguments reads.
     */
    public static MapFragment2 newInstance(String address, String city, String state, double latitude, double longitude) {
        MapFragment2 fragment = new MapFragment2();
        Bundle args = new Bundle();
        args.putDouble("args.event.latitude", latitude);
        args.putDouble("args.event.longitude", longitude);
        args.putString("args.event.address", address);
        args.putString("args.event.city", city);
        args.putString("args.event.state", state);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.widget_fragment_event_map, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * The click listener and both views are bound and the MapView gets onCreate and onResume
     * before loadArguments uses them. A MapsInitializer failure is only logged.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addressView = view.findViewById(R.id.tv_event_address);
        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMapsApp();
            }
        });

        mapView = view.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception ex) {
            Log.w(TAG, "initialize map issue", ex);
        }

        loadArguments();
    }


    /**
     * Joins the non-empty parts with ", ", and appendComple records whether anything is already
     * written so the separator goes only between parts. An empty address, city "Austin" and state
     * "TX" give "Austin, TX"; if every part is null or empty, the result is the empty string.
     */
    private String formatAddress(String address, String city, String state) {
        StringBuilder builder = new StringBuilder();
        boolean appendComple = false;
        if (!TextUtils.isEmpty(address)) {
            builder.append(address);
            appendComple = true;
        }

        if (!TextUtils.isEmpty(city)) {
            if (appendComple) {
                builder.append(", ");
            }
            builder.append(city);
            appendComple = true;
        }

        if (!TextUtils.isEmpty(state)) {
            if (appendComple) {
                builder.append(", ");
            }
            builder.append(state);
        }
        return builder.toString();
    }

}
