/*
 * Hosts a Google MapView that draws a workout's recorded route as polylines, with start and finish
 * markers, and fits the camera to it. Three flags, layoutReady, mapInitialized and routeReady,
 * record the view being laid out, the map being ready and the route being drawn. Each event sets
 * its own flag and then calls tryMoveCamera, so the camera moves only after all three have
 * happened, in any order. Route points are read and split into segments on the computation
 * scheduler and drawn on the main thread. Because the MapView is not managed by the system, the
 * fragment forwards the lifecycle calls and the saved state to it.
 */
package com.pelvivio.aps.runner.ui.widget.workout;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.model.location.MapRouteHelper;
import com.pelvivio.aps.runner.utils.BitmapHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mainthread.MainThreadScheduler;

import app.data.RouteData;
import app.data.WorkoutSession;

public class MapFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener {

    private static final String TAG = MapFragment.class.getSimpleName();
    private ImageView zoomButton;
    private int routeColor;
    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Set once the GoogleMap has been configured; onDestroyView and onViewCreated reset it
     * together with layoutReady.
     */
    private boolean mapInitialized;
    private WorkoutSession workoutRun;
    /**
     * Stops loadRoute from drawing the same route twice; set after a load finishes, even when the
     * track had no points.
     */
    private boolean dataLoaded;
    private Disposable routeDisposable;
    /**
     * One entry per route segment, in segment order; segments too short to draw are stored as null
     * so the positions stay aligned.
     */
    private ArrayList<Polyline> polylines;
    /**
     * False when OpenGL ES is below version 2, when MapsInitializer does not report success or
     * when it throws; in those cases no map is requested and loadRoute does nothing.
     */
    protected boolean mapEnabled;
    private ImageView snapshotHolder;
    private boolean layoutReady;
    private boolean routeReady;

    /**
     * Runs after each of the three readiness events and returns until all have happened. The
     * setWorkoutRun call reaches loadRoute, which returns at once here because dataLoaded is
     * already true by the time routeReady is set.
     */
    private void tryMoveCamera() {
        if (!layoutReady || !mapInitialized || !routeReady) return;

        setZoomIcon(false);
        setWorkoutRun(workoutRun);
        CameraUpdate cu = polylines != null ?
                MapRouteHelper.boundsFor(mapView, polylines) :
                MapRouteHelper.defaultBounds();
        googleMap.moveCamera(cu);
    }

    private void setupMap() {
        // The blue my-location layer is enabled only if either the fine or the coarse location
        // permission has been granted.
        boolean permission = ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        googleMap.setMyLocationEnabled(permission);
        googleMap.setTrafficEnabled(false);
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setRotateGesturesEnabled(true);
        uiSettings.setMapToolbarEnabled(false);

        // The map is marked ready before the route is loaded, because loadRoute needs googleMap
        // and its result goes through tryMoveCamera.
        onMapInitialized();

        loadRoute();
    }

    private void onRouteReady() {
        routeReady = true;
        tryMoveCamera();
    }

    private void onMapInitialized() {
        mapInitialized = true;
        tryMoveCamera();
    }

    private void requestMap() {
        // Clearing the reference first makes loadRoute refuse to run until the async callback
        // supplies the new map.
        googleMap = null;
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                MapFragment.this.googleMap = googleMap;
                setupMap();
            }
        });
    }

    private void loadRoute() {
        // Every condition must hold: the map is enabled and ready, a run has been set and it has
        // not been drawn yet, so calls from setWorkoutRun, setupMap and tryMoveCamera produce at
        // most one load.
        if (!mapEnabled || googleMap == null || workoutRun == null || dataLoaded) {
            return;
        }

        // This list is passed to buildSegments as difficulties and read back by segment index
        // below, so it needs an entry for each segment that has at least two points.
        final List<Integer> exercises = new ArrayList<>();
        // On failure the error is only logged, routeReady stays false and the camera never moves
        // for this view.
        routeDisposable = createRouteObservable(exercises).subscribeOn(Schedulers.computation())
                .observeOn(MainThreadScheduler.get())
                .subscribe(polylinesLatLng -> {
                    polylines = new ArrayList<>();

                    if (polylinesLatLng != null) {
                        LatLng firstPosition = null;
                        LatLng lastPosition = null;
                        int index = 0;
                        Polyline polyline;
                        for (List<LatLng> polyLineLatLng : polylinesLatLng) {
                            // A segment of fewer than two points cannot form a line, so it gets a
                            // null entry instead.
                            if (polyLineLatLng != null && polyLineLatLng.size() > 1) {
                                if (firstPosition == null) {
                                    firstPosition = polyLineLatLng.get(0);
                                }
                                lastPosition = polyLineLatLng.get(polyLineLatLng.size() - 1);

                                // Segments whose entry is -100 or -101 are drawn dashed and all
                                // others solid, each in the theme route color with width 20.
                                boolean dashed = exercises.get(index).equals(-100) || exercises.get(index).equals(-101);
                                polyline = MapRouteHelper.addPolyline(googleMap,
                                        polyLineLatLng.toArray(new LatLng[polyLineLatLng.size()]),
                                        routeColor,
                                        20.0F,
                                        dashed);
                            } else {
                                polyline = null;
                            }
                            polylines.add(polyline);
                            index++;
                        }

                        Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
                        // Each end gets two markers at the same spot: an untinted background
                        // image, then a flag image tinted with the theme color. No marker is added
                        // when no segment was drawable, since the position is then null.
                        addMarker(googleMap, firstPosition, R.drawable.ic_map_flag_bg, null);
                        addMarker(googleMap, firstPosition, R.drawable.ic_map_flag_start, trainer);

                        addMarker(googleMap, lastPosition, R.drawable.ic_map_flag_bg, null);
                        addMarker(googleMap, lastPosition, R.drawable.ic_map_flag_finish, trainer);
                    }
                    // Set even for an empty route, so an empty track still counts as loaded and
                    // still lets the camera move.
                    dataLoaded = true;

                    onRouteReady();
                }, throwable -> Log.e(TAG, "Route loading failed", throwable));
    }

    /**
     * Deferred so the track is read at subscription time on the computation thread rather than
     * when the observable is built. A track without points gives an empty list, so the subscriber
     * draws nothing but still completes the load.
     */
    @NonNull
    private Observable<List<List<LatLng>>> createRouteObservable(final List<Integer> difficulties) {
        return Observable.defer(new Callable<ObservableSource<List<List<LatLng>>>>() {
            @Override
            public ObservableSource<List<List<LatLng>>> call() throws Exception {
                RouteData track = workoutRun.getTrack();
                if (!track.hasPoints(getContext())) {
                    // reactive streams do not accept null items, so an empty route is emitted instead
                    return Observable.just(new ArrayList<>());
                }
                return Observable.just(MapRouteHelper.buildSegments(track.loadPoints(getContext(), 35.0F, 0.0F), 35.0, difficulties));
            }
        });
    }

    /**
     * True shows the zoom-in icon and false the zoom-out icon; tryMoveCamera sets false once the
     * route is shown.
     */
    public void setZoomIcon(boolean zoomIn) {
        zoomButton.setImageResource(zoomIn ? R.drawable.ic_zoomin : R.drawable.ic_zoomout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    public void onDestroyView() {

        // Disposing the pending load keeps its callback from drawing on a map whose view is being
        // destroyed.
        if (routeDisposable != null && !routeDisposable.isDisposed()) {
            routeDisposable.dispose();
            routeDisposable = null;
        }
        // routeReady and dataLoaded are not reset here; onViewCreated resets them when the next
        // view is created.
        layoutReady = false;
        mapInitialized = false;
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onGlobalLayout() {
        // Removes itself on the first layout so it fires only once; the old removal method is used
        // below API 16, where the new one does not exist.
        if (getView() == null || getView().getViewTreeObserver() == null) return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        layoutReady = true;
        tryMoveCamera();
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map's own state is nested under the "mapData" key, which onViewCreated reads back
        // and passes to MapView.onCreate.
        Bundle mapData = new Bundle();
        if (mapView != null) {
            mapView.onSaveInstanceState(mapData);
        }

        outState.putBundle("mapData", mapData);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The route color comes from the current trainer's theme highlight color, resolved once
        // per view.
        int routeColorId = RunnerAndroidApplication.getInstance().getTrainer().getTheme().getHighlightColor();
        routeColor = ContextCompat.getColor(getContext(), routeColorId);

        zoomButton = view.findViewById(R.id.action_zoom);

        mapView = view.findViewById(R.id.mapView);

        Bundle mapViewSavedInstanceState = savedInstanceState != null ? savedInstanceState.getBundle("mapData") : null;
        mapView.onCreate(mapViewSavedInstanceState);

        // All three readiness flags start false for each new view, even when the fragment instance
        // is reused.
        routeReady = false;
        mapInitialized = false;
        layoutReady = false;

        snapshotHolder = view.findViewById(R.id.map_snapshot_holder);

        int openGLVersion = getOpenGlVersion(getContext());
        if (openGLVersion < 2) {
            Log.w(TAG, "OpenGL ES major version " + openGLVersion + ", map disabled");
            mapEnabled = false;
        } else {
            // dataLoaded is reset only on this path; when the map is disabled, loadRoute returns
            // early anyway.
            dataLoaded = false;
            try {
                if (MapsInitializer.initialize(getContext()) == ConnectionResult.SUCCESS) {
                    mapEnabled = true;
                    requestMap();
                } else {
                    mapEnabled = false;
                }
            } catch (Exception e) {
                mapEnabled = false;
                Log.e(TAG, "MapException", e);
            }
        }


        // If the view already has a size, the layout counts as ready at once; otherwise the global
        // layout listener sets it on the first layout pass.
        if (getView() != null
                && getView().getWidth() != 0
                && getView().getHeight() != 0) {
            layoutReady = true;
        } else {
            getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    /**
     * Takes the system feature with a null name, which is the entry that carries the OpenGL ES
     * version, and returns its major part. For example 0x00020000 gives 2 and 0x00030001 gives 3.
     * When no such entry exists or it reports 0, it returns 1, which disables the map.
     */
    private static int getOpenGlVersion(Context ctx) {
        FeatureInfo glEsVersion = null;
        final FeatureInfo[] featureInfos = ctx.getPackageManager().getSystemAvailableFeatures();
        if (featureInfos != null && featureInfos.length > 0) {
            for (FeatureInfo fi : featureInfos) {
                if (fi.name == null) {
                    glEsVersion = fi;
                    break;
                }
            }
        }
        if (glEsVersion != null && glEsVersion.reqGlEsVersion != 0) {
            // the major version is stored in the upper 16 bits
            int openGLVersion = glEsVersion.reqGlEsVersion & 0xFFFF0000;
            return openGLVersion >> 16;
        }
        return 1;
    }

    public void setZoomListener(final View.OnClickListener onClickListener) {
        // A null listener is ignored and leaves any earlier one in place; the wrapper always
        // reports the zoom button as the clicked view.
        if (onClickListener != null) {
            zoomButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onClickListener.onClick(zoomButton);
                }
            });
        }
    }

    public void setWorkoutRun(WorkoutSession workoutRun) {
        // Stores the run for tryMoveCamera and starts a load at once if the map is already ready.
        this.workoutRun = workoutRun;

        loadRoute();
    }

    private void addMarker(GoogleMap googleMap, LatLng position, int iconRes, Trainer trainer) {
        // A null position, as when the route had no drawable segment, or a detached fragment, adds
        // no marker.
        if (position == null || getContext() == null) return;

        MarkerOptions mo = new MarkerOptions();
        mo.position(position);
        // The trainer argument only picks the branch; the tint color is read again from the
        // application's current trainer.
        if (trainer == null) {
            mo.icon(BitmapDescriptorFactory.fromResource(iconRes));
        } else {
            int themeColorId = RunnerAndroidApplication.getInstance().getTrainer().getTheme().getHighlightColor();
            int color = ContextCompat.getColor(getContext(), themeColorId);
            Bitmap bitmapCopy = BitmapHelper.tintBitmapCopy(BitmapHelper.drawableToBitmap(getContext(), iconRes), color);
            mo.icon(BitmapDescriptorFactory.fromBitmap(bitmapCopy));
        }
        // The marker is centered on its position rather than anchored at its bottom edge.
        mo.anchor(0.5f, 0.5f);
        googleMap.addMarker(mo);
    }

    public void takeSnapshot(final SnapshotListener snapshotListener) {
        // Does nothing until the map is ready, and the listener is not called at all in that case.
        if (googleMap != null) {
            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    // The bitmap stays in the holder only while the listener runs, then the holder
                    // is cleared; a null bitmap skips the listener.
                    if (bitmap != null) {
                        snapshotHolder.setImageBitmap(bitmap);
                        snapshotListener.onSnapshotTaken();
                        snapshotHolder.setImageBitmap(null);
                    }
                }
            });
        }
    }

    public interface SnapshotListener {
        void onSnapshotTaken();
    }

    public int getLayoutRes() {
        return R.layout.fragment_workout_map;
    }
}
