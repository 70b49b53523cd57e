/*
 * Shows the log screen for one finished run of a workout. It loads the run from the free-run plan
 * or the training plan by intent extras, shows distance, time, calories and the comment, and lets
 * the user pick a mood smiley. The update button saves comment and mood, logs an analytics event
 * with plan, distance and pace, requests a sync, opens the next screen and finishes this one. The
 * map area draws the route as polylines when the run has enough recorded distance, and otherwise
 * shows a treadmill layout. With auto-refresh on, a handler repeats the summary and route refresh
 * every second between onResume and onPause, and results from the distance editor (1101) and
 * weight editor (1102) update the shown figures.
 */
package com.pelvivio.aps.runner.ui.view.workout;

import training.RunRoute;
import training.RunSummary;
import app.data.Workout;
import training.WorkoutRun;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import journal.JournalNotifier;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.location.LocationUtils;
import com.pelvivio.aps.runner.service.WorkoutSyncService;
import com.pelvivio.aps.runner.ui.view.base.BaseMapActivity;
import com.pelvivio.aps.runner.ui.view.settings.EditWeightActivity;
import com.pelvivio.aps.runner.ui.widget.TransparentActionBar;
import com.pelvivio.aps.runner.utils.DistanceUnit;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.a_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.d_2;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * googleMap, mapView, mapEnabled and devMapEnabled are not declared here, so they come from
 * BaseMapActivity.
 */
public class WorkoutCompleteLogActivity extends BaseMapActivity {

    private static final String TAG = WorkoutCompleteLogActivity.class.getSimpleName();

    /**
     * Holds the five smiley buttons in order, so a button's list position is the mood value that
     * gets stored, from 0 to 4.
     */
    private ArrayList<RadioButton> smileyButtons;
    private EditText commentsEdit;
    private Workout workout;
    private WorkoutRun workoutData;
    /**
     * Set from EXTRA_AUTO_REFRESH; when true, onResume starts the one-second refresh loop.
     */
    private boolean autoRefresh;
    /**
     * Decides which plan the workout is read from and which screen configureMap opens next.
     */
    private boolean freeRun;

    // animated slide
    private int expandedHeight = 0;
    /**
     * Heights are pixel values truncated from dimension resources; expandDetails and
     * collapseDetails animate the details panel between them.
     */
    private int collapsedHeight = 0;
    private int mapTopOffset = 0;
    private boolean expanded = false;
    private int animationDuration = 0;

    private RotateAnimation expandArrowAnimation;
    private RotateAnimation collapseArrowAnimation;
    private View detailsInfoView;

    /**
     * Speed bounds passed to the distance, pace, summary and filtered route calls; the dev map's
     * unfiltered route uses Float.MAX_VALUE and -1 instead.
     */
    private float minSpeed = 0.0f;
    private float maxSpeed = 35.0f;

    // poll
    private int pollCount = 0;
    /**
     * One entry per drawn route segment, null for segments under two points, so its size matches
     * the segment count; onCameraReady fits the camera to it, or uses the default camera when the
     * list itself is null.
     */
    private List<d_2> routePolylines;

    private View treadmillLayout;
    private View arrowLayout;

    /**
     * Guards hasLocationPermission; it is cleared only after a route is drawn and set again by
     * each auto-refresh tick.
     */
    private boolean needsMapRefresh = true;

    /**
     * Created during field initialisation, so it binds to the looper of the thread that builds the
     * activity, and refreshRunnable runs there.
     */
    private Handler refreshHandler = new Handler();

    private boolean showTenKApp = true;

    private Trainer trainer;


    /**
     * Returns the layout resource used for this screen.
     */
    @Override
    protected int showUpdatePrompt() {
        return R.layout.activity_workout_complete_log;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenHeight = displayMetrics.heightPixels;

        // Read before the workout lookup below, because it picks the plan to read from.
        freeRun = getIntent().getBooleanExtra("EXTRA_FREE_RUN", false);

        // The trainer supplies the background drawable by resource name.
        trainer =  ((RunnerAndroidApplication) getApplication()).getTrainer();
        ((View) findViewById(R.id.background)).setBackgroundResource(this.trainer.getResourceId("drawable/background"));

        treadmillLayout = findViewById(R.id.viewTreadmillLayout);
        arrowLayout = findViewById(R.id.layout_btn_arrow);

        if (freeRun) {
            workout = ((RunnerAndroidApplication) getApplication()).getFreeRunPlan().getWorkout(getIntent()
                    .getIntExtra("EXTRA_WORKOUT_INDEX", 0));
        } else {
            workout = ((RunnerAndroidApplication) getApplication()).getTrainingPlan().getWorkout(getIntent()
                    .getIntExtra("EXTRA_WORKOUT_INDEX", 0));
        }
        // -1 is the "not given" value, and it falls back to the workout's latest run.
        int w = getIntent().getIntExtra("EXTRA_WORKOUTDATA_INDEX", -1);
        if (w == -1)
            w = workout.getLatestRunIndex();
        workoutData = workout.getRun(w);
        autoRefresh = getIntent().getBooleanExtra("EXTRA_AUTO_REFRESH", false);

        TransparentActionBar actionBar = (TransparentActionBar) findViewById(R.id.transparentActionBar);
        actionBar.setCenterText(workout.getTitle());

        detailsInfoView = findViewById(R.id.viewDetailsInfo);
        // getDimension returns pixels as a float, and the cast drops the fraction.
        expandedHeight = (int) getResources().getDimension(R.dimen.log_complete_height);
        collapsedHeight = (int) getResources().getDimension(R.dimen.log_complete_min_height);

        // calculate map topOffset.
        if( screenHeight > 0 &&
            ((double) expandedHeight / screenHeight) < 2.0/3 &&
            ((double) expandedHeight / screenHeight) < 2.0/3 ) {
            mapTopOffset = (screenHeight - expandedHeight) / 8;
        }

        float dpi = getResources().getDisplayMetrics().density;
        // Gives two milliseconds per density-independent pixel of travel. For example, 600 px
        // expanded, 200 px collapsed and density 2 give (400 × 2) / 2 = 400 ms.
        animationDuration = (int) (((expandedHeight - collapsedHeight) * 2) / dpi );

        // fillAfter keeps the arrow at its end angle after each rotation, so the next rotation
        // starts where the last one stopped.
        collapseArrowAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        collapseArrowAnimation.setDuration(animationDuration);
        collapseArrowAnimation.setFillAfter(true);

        expandArrowAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        expandArrowAnimation.setDuration(animationDuration);
        expandArrowAnimation.setFillAfter(true);

        final View arrowButton = findViewById(R.id.btnArrow);
        arrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips after the animation starts. Since it starts false, the first
                // click runs expandDetails, which shrinks the panel to the collapsed height.
                if (expanded) {
                    collapseDetails(detailsInfoView, arrowButton);
                } else {
                    expandDetails(detailsInfoView, arrowButton);
                }
                expanded = !expanded;
            }
        });

        // refreshSummary assigns commentsEdit itself, so calling it before the assignment below
        // does not read a null field.
        refreshSummary();


        commentsEdit = (EditText) findViewById(R.id.editTextComments);

        smileyButtons = new ArrayList<RadioButton>();
        smileyButtons.add((RadioButton) findViewById(R.id.radioSmiley1));
        smileyButtons.add((RadioButton) findViewById(R.id.radioSmiley2));
        smileyButtons.add((RadioButton) findViewById(R.id.radioSmiley3));
        smileyButtons.add((RadioButton) findViewById(R.id.radioSmiley4));
        smileyButtons.add((RadioButton) findViewById(R.id.radioSmiley5));

        // check previous selected smiley
        smileyButtons.get(Math.max(0, Math.min(4, workoutData.getSummary().getMood()))).setChecked(true);

        // group smileys in Radio button
        for (int i = 0; i < smileyButtons.size(); i++) {
            // Copies the loop index into a final local so the listener can capture it.
            final int smileyIndex = i;
            smileyButtons.get(i).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Keeps one smiley checked by unchecking the others. Those uncheck events
                    // arrive with isChecked false and do nothing, so the listeners do not recurse.
                    if (isChecked)
                        for (int j = 0; j < smileyButtons.size(); j++) {
                            if (j != smileyIndex) {
                                smileyButtons.get(j).setChecked(false);
                            }
                        }
                }
            });
        }

        Button buttonUpdate = (Button) findViewById(R.id.buttonLogUpdate);
        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final boolean isImperial = DistanceUnit.fromPreferences(WorkoutCompleteLogActivity.this) == DistanceUnit.imperial;

                RunSummary summary = workoutData.getSummary();

                // A blank or whitespace-only comment is replaced by a default comment built by the
                // summary from the unit and speed bounds.
                String comment = commentsEdit.getText().toString().trim();
                if (comment.length() > 0) {
                    summary.setComment(comment);
                } else {
                    summary.applyDefaultComment(WorkoutCompleteLogActivity.this, isImperial, maxSpeed, minSpeed);
                }

                // Mood must be set before save so that both comment and mood are persisted
                // together.
                summary.setMood(getSelectedSmileyIndex());

                summary.save(WorkoutCompleteLogActivity.this);

                // The plan name always comes from the training plan, even for a free run.
                Map<String, String> params = new HashMap<String, String>();
                params.put(
                        "trainingPlan",
                        ((RunnerAndroidApplication) getApplication()).getTrainingPlan().getName()
                );
                params.put(
                        "workoutIndex",
                        Integer.toString(workout.getIndex())
                );
                params.put(
                        "workoutDate",
                        DateFormat.getDateInstance(DateFormat.MEDIUM).format(summary.getDate())
                );
                params.put(
                        "trainerId",
                        ((RunnerAndroidApplication) getApplication()).getTrainer().getId()
                );

                if (isImperial) {
                    // Passes unit argument 2 for imperial and 1 otherwise, the same choice
                    // refreshSummary makes. Pace is in seconds and is split into minutes and
                    // seconds: 372.5 gives 6 and 12.
                    double totalDistance = workoutData.getDistance(WorkoutCompleteLogActivity.this, 2, false, maxSpeed, minSpeed);
                    double totalPace = workoutData.getPace(WorkoutCompleteLogActivity.this, 2, false, maxSpeed, minSpeed);
                    params.put(
                            "workoutDistance",
                            getString(R.string.format_distance_imperial, (float) (totalDistance))
                    );
                    params.put(
                            "workoutPace",
                            getString(R.string.format_pace_imperial, (int) (totalPace / 60), (int) (totalPace % 60))
                    );
                } else {
                    double totalDistance = workoutData.getDistance(WorkoutCompleteLogActivity.this, 1, false, maxSpeed, minSpeed);
                    double pace = workoutData.getPace(WorkoutCompleteLogActivity.this, 1, false, maxSpeed, minSpeed);
                    params.put(
                            "workoutDistance",
                            getString(R.string.format_distance_metric, (float) (totalDistance))
                    );
                    params.put(
                            "workoutPace",
                            getString(R.string.format_pace_metric, (int) (pace / 60), (int) (pace % 60))
                    );
                }

                FlurryAgent.logEvent("JOURNAL_UPDATE", params);

                // Runs after the save, so the sync and the next screen see the updated summary.
                configureMap();
            }
        });


        // Draws the route at creation, before the map layout visibility is decided below.
        hasLocationPermission();

        showTenKApp = getResources().getBoolean(R.bool.post_workout_show_10k_app);

        // Opens the key-features screen over this one for the first workout of the training plan
        // only.
        if ((workout.getIndex() == 0) && !freeRun) {
            startActivity(new Intent(this, KeyFeaturesActivity.class));
        }

        setUpMapIfNeeded();
    }

    /**
     * Chooses between the map and the treadmill layout. Distance in unit 1 is multiplied by 1000
     * and compared with 100: 0.08 gives 80, which is under 100, so the treadmill layout shows. Any
     * manual distance also forces it.
     */
    private void setUpMapIfNeeded() {

        double distance = workoutData.getDistance(this, 1, false, maxSpeed, minSpeed) * 1000.0;

        boolean noRoute = ((workoutData.getSummary().getManualDistance() > 0) || distance < 100);

        if (noRoute) {
            findViewById(R.id.viewMapLayout).setVisibility(View.INVISIBLE);
            treadmillLayout.setVisibility(View.VISIBLE);
            arrowLayout.setVisibility(View.GONE);
        } else {
            findViewById(R.id.viewMapLayout).setVisibility(View.VISIBLE);
            treadmillLayout.setVisibility(View.GONE);
            arrowLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the base class reports the map disabled, the map stays hidden on every resume.
        if (!mapEnabled) {
            findViewById(R.id.viewMapLayout).setVisibility(View.INVISIBLE);
        }

        if (autoRefresh) {
            startRefreshing();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping here means the runnable cannot keep touching views or the map while the
        // activity is paused.
        stopRefreshing();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 1101 from the distance editor triggers a refresh; other results are
        // ignored.
        if (requestCode == 1101) {
            if (resultCode == 1101) {
                // refresh summary and calories to match the new distance
                refreshSummary();
            }
        } else if (requestCode == 1102) {
            // weight may have changed, so store the calories again
            workoutData.getSummary().storeCalories();
            // The weight editor's result code is not checked, so calories are stored and shown
            // again after any return.
            updateCalories();
        }
    }

    /**
     * Despite its name, it requests a sync, notifies the journal, opens the next screen and
     * finishes this activity.
     */
    private void configureMap() {
        WorkoutSyncService.requestSync(this, 1);

        JournalNotifier.notifyUpdated();

        if (freeRun){
            RunnerAndroidApplication.getTracker().trackEvent("log_to_bottom");
        }

        if (freeRun) {
            Intent intent = new Intent(this, WorkoutCompleteActivity.class);
            intent.putExtra("EXTRA_WORKOUT_INDEX", workout.getIndex());
            startActivity(intent);
        } else {
            // A non-free run goes to the goal screen with request code 1011.
            GoalCompleteActivity.start(1011, this, workout.getIndex());
        }

        // Finishing removes this screen, so going back from the next screen skips it.
        finish();
    }

    /**
     * Returns the first checked button's position, or 0 when the list is empty or nothing is
     * checked.
     */
    private int getSelectedSmileyIndex() {
        if (smileyButtons != null && smileyButtons.size() > 0) {
            for (int i = 0; i < smileyButtons.size(); i++) {
                if (smileyButtons.get(i).isChecked()) {
                    return i;
                }
            }
        }
        return 0;
    }


    /**
     * Despite its name, it draws the run's route when a redraw is pending, the workout is loaded
     * and the map is enabled. It calls googleMap.b() before adding polylines, and again when there
     * is no route.
     */
    public void hasLocationPermission() {

        if (needsMapRefresh && workout != null && mapEnabled) {

            boolean success = false;

            routePolylines = null;

            RunRoute route = workoutData.getRoute();

            if (route.hasRoute(this)) {

                // filter route based on pace
                List<List<LatLng>> speedFilteredPolylineLists = LocationUtils.splitIntoSegments(route.getPoints(this, maxSpeed, minSpeed), maxSpeed);

                // In dev mode, the speed-filtered segments are drawn but not recorded, and the
                // camera is fitted to the unfiltered segments stored in routePolylines.
                if (devMapEnabled) {
                    List<List<LatLng>> accPolylineLists = LocationUtils.splitIntoSegments(route.getPoints(this, Float.MAX_VALUE, -1.0f), 0.0);

                    // route drawn blue
                    googleMap.b();

                    if (speedFilteredPolylineLists != null)
                        for (List<LatLng> polylineList : speedFilteredPolylineLists) {
                            if (polylineList != null && polylineList.size() > 1) {
                                LocationUtils.addPolyline(
                                        googleMap,
                                        polylineList.toArray(new LatLng[polylineList.size()]),
                                        Color.BLUE,
                                        8
                                );
                            }
                        }

                    // unfiltered route
                    routePolylines = new ArrayList<d_2>();

                    if (speedFilteredPolylineLists != null)
                        for (List<LatLng> polylineList : accPolylineLists) {
                            d_2 polyline = null;
                            if (polylineList != null && polylineList.size() > 1) {
                                polyline = LocationUtils.addPolyline(
                                        googleMap,
                                        polylineList.toArray(new LatLng[polylineList.size()]),
                                        Color.BLUE,
                                        8
                                );
                            }
                            // Null entries are kept on purpose so the list stays aligned with the
                            // segment list.
                            routePolylines.add(polyline);
                        }

                } else {
                    googleMap.b();

                    routePolylines = new ArrayList<d_2>();

                    if (speedFilteredPolylineLists != null)
                        for (List<LatLng> polylineList : speedFilteredPolylineLists) {
                            d_2 polyline = null;
                            if (polylineList != null && polylineList.size() > 1) {
                                polyline = LocationUtils.addPolyline(
                                        googleMap,
                                        polylineList.toArray(new LatLng[polylineList.size()]),
                                        Color.BLUE,
                                        8
                                );
                            }
                            routePolylines.add(polyline);
                        }
                }

                // Cleared only after a successful draw. When there is no route the flag stays
                // true, so a later call tries again.
                needsMapRefresh = false;

                success = true;
            } else {
                success = false;
            }

            if (!success) {
                googleMap.b();
            }
        }
    }

    @Override
    protected void onCameraReady() {
        super.onCameraReady();

        // The camera moves only when the map view is visible and laid out with a non-zero size;
        // the view is made visible in every case afterward.
        if (googleMap != null && mapView != null && mapView.getVisibility() == View.VISIBLE
                && mapView.getWidth() > 0 && mapView.getHeight() > 0) {

            a_2 cup;
            if (routePolylines != null) {
                cup = LocationUtils.getCameraUpdate(mapView, routePolylines);
            } else {
                cup = LocationUtils.getDefaultCameraUpdate();
            }
            googleMap.a(cup);
        }

        mapView.setVisibility(View.VISIBLE);
    }


    /**
     * Sets the panel to the expanded height at once, then animates it down. With 600 and 200 px,
     * at t = 0.25 the height is 600 − 400 × 0.25 = 500, and t = 1 lands exactly on the collapsed
     * height. The arrow turns from 0 to −180 degrees.
     */
    public void expandDetails(final View view, final View arrowView) {
        view.measure(FrameLayout.LayoutParams.MATCH_PARENT, expandedHeight);
        view.getLayoutParams().height = expandedHeight;

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = interpolatedTime == 1
                        ? collapsedHeight
                        : (int) (expandedHeight - (expandedHeight - collapsedHeight) * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(animationDuration);
        view.startAnimation(a);

        arrowView.startAnimation(collapseArrowAnimation);
    }




    /**
     * Grows the panel from the collapsed to the expanded height. At t = 0.5 with 600 and 200 px it
     * is 200 + 400 × 0.5 = 400, and t = 1 lands exactly on 600. The arrow turns back from −180 to
     * 0.
     */
    public void collapseDetails(final View view, final View arrowView) {
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = interpolatedTime == 1
                        ? expandedHeight
                        : (int) (collapsedHeight + (expandedHeight - collapsedHeight) * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(animationDuration);
        view.startAnimation(a);

        arrowView.startAnimation(expandArrowAnimation);
    }

    /**
     * Rebuilds the summary views. Tapping the distance opens the distance editor with request code
     * 1101, whose result calls this again.
     */
    private void refreshSummary() {
        RunSummary summary = workoutData.getSummary();
        RunRoute route = workoutData.getRoute();

        findViewById(R.id.viewTotalDistance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DistanceEntryActivity.startForResult(WorkoutCompleteLogActivity.this,
                        workoutData.getWorkoutIndex(),
                        workoutData.getRunIndex(),
                        freeRun,
                        true,
                        1101);
            }
        });

        final boolean isImperial = DistanceUnit.fromPreferences(this) == DistanceUnit.imperial;
        TextView totalDistanceUnit = (TextView) findViewById(R.id.textViewTotalDistanceUnit);
        if (isImperial) {
            totalDistanceUnit.setText(R.string.util_miles);
        } else {
            totalDistanceUnit.setText(R.string.util_km);
        }

        // The route updates the summary with the speed bounds before the distance and duration are
        // read below, so the shown values reflect the current route.
        route.updateSummary(this, summary, maxSpeed, minSpeed);

        double totalDistance = workoutData.getDistance(this, isImperial ? 2 : 1, true, maxSpeed, minSpeed);

        int totalTime = summary.getDurationMillis();
        TextView txtTotalDistance = (TextView) findViewById(R.id.textViewTotalDistance);


        // Values of 10 or more use the big size: 12.34 gets it, 9.99 gets the large size.
        if (totalDistance >= 10) {
            txtTotalDistance.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.log_complete_key_text_big));
        } else {
            txtTotalDistance.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.log_complete_key_text_large));
        }

        // String.format uses the default locale, so the decimal separator can be a comma.
        txtTotalDistance.setText(String.format("%.2f", totalDistance));

        // Duration is truncated to whole seconds and minutes are not capped: 754,300 ms shows as
        // "12:34", and 3,700 s shows as "61:40".
        int totalTimeInSeconds = (int) (totalTime / 1000);
        int minutes = totalTimeInSeconds / 60;
        int seconds = totalTimeInSeconds - 60 * minutes;
        ((TextView) findViewById(R.id.textViewTotalTime)).setText(String.format("%02d:%02d", minutes, seconds));

        updateCalories();

        commentsEdit = (EditText) findViewById(R.id.editTextComments);
        // The stored comment is shown if it is not the default one, or if there is recorded
        // distance and no manual distance. Otherwise the field is cleared, so pressing update
        // rebuilds the default comment.
        if (!summary.hasDefaultComment(this) || (summary.getRecordedDistance() > 0 && summary.getManualDistance() <= 0)) {
            commentsEdit.setText(summary.getComment());
        } else {
            commentsEdit.setText("");
        }
    }

    private void startRefreshing() {
        // Removing pending callbacks first keeps repeated onResume calls from scheduling two
        // loops.
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.postDelayed(refreshRunnable, 1000);
    }

    private void stopRefreshing() {
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    /**
     * Refreshes the summary and forces a route redraw, then posts itself again one second later.
     * When the workout is null it does not repost, which ends the loop.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (workout != null) {
                refreshSummary();

                if (googleMap != null) {
                    needsMapRefresh = true;
                    hasLocationPermission();
                }

                refreshHandler.postDelayed(refreshRunnable, 1000);
            }

        }
    };

    /**
     * A non-negative calorie count is shown. A negative count with a negative profile weight shows
     * a tap-to-enter-weight prompt; otherwise the view shows "--". The other branches clear the
     * click listener, so an earlier prompt's listener does not remain.
     */
    private void updateCalories() {
        RunSummary summary = workoutData.getSummary();
        TextView textViewCalories = (TextView) findViewById(R.id.textViewCalories);
        if (summary.getCalories() >= 0) {
            textViewCalories.setText(String.valueOf(summary.getCalories()));
            textViewCalories.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.log_complete_key_text_middle));
            textViewCalories.setOnClickListener(null);
        } else if (RunnerAndroidApplication.getInstance().getUserProfile().getWeight() < 0) {
            // calories can be computed, but weight is not specified
            textViewCalories.setText(R.string.log_complete_require_weight);
            textViewCalories.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.log_complete_key_text_small));
            textViewCalories.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWeightEditor();
                }
            });
        } else {
            textViewCalories.setText("--");

            textViewCalories.setOnClickListener(null);
        }
    }

    /**
     * The result arrives in onActivityResult under request code 1102, which stores and shows the
     * calories again.
     */
    private void openWeightEditor() {
        startActivityForResult(
                new Intent(WorkoutCompleteLogActivity.this, EditWeightActivity.class),
                1102
        );
    }
}
