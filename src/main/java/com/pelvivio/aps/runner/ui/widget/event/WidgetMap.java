/*
 * Shows an event's location as an address line above an embedded Google map with one marker.
 * `newInstance` packs the coordinates and address parts into the fragment arguments.
 * `onViewCreated` starts the `MapView`, then `bindEventData` reads those arguments into the
 * `latitude`/`longitude` fields, fills the address text and asks for the map asynchronously. Both
 * the map callback and `openInMapApp` read those shared fields, so they must be set before
 * `initMap` runs. Tapping the address or the map hands the coordinates to an external map app
 * through a `geo:` intent, and the lifecycle overrides forward each event to the `MapView`.
 */
package com.pelvivio.aps.runner.ui.widget.event;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public class WidgetMap extends Fragment {

    private static final String TAG = WidgetMap.class.getSimpleName();

    private TextView addressView;
    MapView mapView;
    GoogleMap googleMap;

    double latitude;
    double longitude;

    /**
     * The argument keys written here must match the keys read back in `bindEventData`; a mismatch
     * leaves the coordinates at 0.0 and the address parts null.
     */
    public static WidgetMap newInstance(String address, String city, String state,
                                        double eventLat, double eventLng) {
        WidgetMap fragment = new WidgetMap();
        Bundle args = new Bundle();
        args.putDouble("args.event.latitude", eventLat);
        args.putDouble("args.event.longitude", eventLng);
        args.putString("args.event.address", address);
        args.putString("args.event.city", city);
        args.putString("args.event.state", state);
        fragment.setArguments(args);
        return fragment;
    }

    public WidgetMap() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.widget_fragment_event_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addressView = view.findViewById(R.id.tv_event_address);
        addressView.setOnClickListener(v -> openInMapApp());
        mapView = view.findViewById(R.id.mapView);
        // `MapView` needs its lifecycle forwarded by hand, starting with `onCreate` and the saved
        // state. The early `onResume` lets the map start drawing before the fragment's own
        // `onResume` also forwards one.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        // An initialization failure is only printed, and binding still goes ahead.
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        bindEventData();
    }

    /**
     * When there are no arguments, the address text is left unset, no map callback is requested,
     * and the coordinates keep their default 0.0.
     */
    private void bindEventData() {
        Bundle args = getArguments();
        if (args != null) {
            latitude = args.getDouble("args.event.latitude");
            longitude = args.getDouble("args.event.longitude");
            String address = args.getString("args.event.address");
            String city = args.getString("args.event.city");
            String state = args.getString("args.event.state");

            addressView.setText(formatAddress(address, city, state));
            initMap();
        }
    }

    /**
     * Joins the parts that are neither null nor empty with ", " and returns an empty string if all
     * three are empty. For example, address "12 Main St", city null and state "OR" give "12 Main
     * St, OR". The flag only tracks whether something was already written, so `state` never needs
     * to set it.
     */
    private String formatAddress(String address, String city, String state) {
        StringBuilder sb = new StringBuilder();
        boolean shouldAddClause = false;
        if (!TextUtils.isEmpty(address)) {
            sb.append(address);
            shouldAddClause = true;
        }
        if (!TextUtils.isEmpty(city)) {
            if (shouldAddClause) {
                sb.append(", ");
            }
            sb.append(city);
            shouldAddClause = true;
        }
        if (!TextUtils.isEmpty(state)) {
            if (shouldAddClause) {
                sb.append(", ");
            }
            sb.append(state);
        }
        return sb.toString();
    }

    /**
     * The callback fires once the map is ready, after `bindEventData` has set the coordinates. It
     * adds one marker and centres the camera on it at zoom 12 without animation.
     */
    private void initMap() {
        mapView.getMapAsync(map -> {
            googleMap = map;
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            // Tapping the map opens the location in an external map app
            googleMap.setOnMapClickListener(latLng -> openInMapApp());
            LatLng position = new LatLng(latitude, longitude);
            googleMap.addMarker(new MarkerOptions().position(position));
            CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(12.0F).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        });
    }

    /**
     * For latitude 40.5 and longitude -3.25 this builds "geo:40.500000,
     * -3.250000?q=40.500000,-3.250000". `%f` gives six decimals, and `Locale.ENGLISH` keeps the
     * decimal separator a dot whatever the device locale.
     */
    final void openInMapApp() {
        String uri = String.format(Locale.ENGLISH, "geo:%f, %f?q=%f,%f", latitude, longitude,
                latitude, longitude);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(uri));
        getContext().startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * The `MapView` is destroyed together with the fragment's view rather than with the fragment
     * itself.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
}
