/*
 * Shows the summary screen for one finished workout. It picks the workout from the free-run or
 * plan collection using the intent's index, fills in the distance, active time, mood and comment
 * views, and draws the recorded route on the map. EXTRA_MODE chooses the layout: 0 shows a
 * collapsible map with details, 2 shows a fixed map without details, and any other value hides the
 * map. showUpdateDialog builds the polylines list that onCameraReady later fits the camera to. In
 * mode 0, finish also triggers a sync and may open a follow-up screen chosen by workout id.
 */
package com.pelvivio.aps.runner.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import maps.MapPolylines;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.UnitSystem;
import com.pelvivio.aps.runner.data.CueTable;
import com.pelvivio.aps.runner.data.WorkoutLog;
import com.pelvivio.aps.runner.data.WorkoutRoute;
import com.pelvivio.aps.runner.data.Workout2;
import com.pelvivio.aps.runner.sync.WorkoutSyncService;
import com.pelvivio.aps.runner.views.TransparentActionBar;
import com.pelvivio.aps.runner.views.WidgetShare;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class WorkoutCompleteActivity extends BaseMapActivity {

	private static final String TAG = WorkoutCompleteActivity.class.getSimpleName();

	/**
	 * Taken from the application; used here only to look up the background drawable id by name.
	 */
	private CueTable resources;
	private boolean startedFromService;
	boolean freeRun;
	/**
	 * Overwritten from a boolean resource at the end of onCreate; finish uses it to decide whether
	 * workout id 20 opens the second post-workout screen.
	 */
	private boolean show10kApp = true;
	
	/**
	 * Index of the log and route inside the workout. The intent default of -1 is replaced by the
	 * workout's last data index.
	 */
	int workoutDataIndex;
	/**
	 * Expanded and collapsed map heights in pixels. They are read from resources only in modes 0
	 * and 2 and stay 0 otherwise.
	 */
	int mapHeight = 0;
	int minMapHeight = 0;

    /**
     * Set only in mode 0, and only when the map covers less than two thirds of the screen height.
     */
    private int mapOffset = 0;
	boolean mapReady2 = false;
    private int animationDuration = 0;
    private float altitudeOffset = 0;

    /**
     * The same threshold and offset feed route filtering, segment splitting, log update and
     * distance, so the drawn line and the summary numbers use one filter.
     */
    private float accuracyThreshold = 35.0f;

	private int mode = 0;

	Workout2 workout;
    View vInfo;
    WidgetShare shareWidget;
    EditText editTextComments;
    ArrayList<RadioButton> smileyButtons;

    private RotateAnimation arrowCollapseAnimation;
	private RotateAnimation arrowExpandAnimation;
	
    /**
     * Stays true until a route with locations has been drawn. This stops showUpdateDialog from
     * drawing twice, and while no locations exist a later call can still try.
     */
    boolean mapPending = true;
    /**
     * Created with the activity on the main thread, so refreshRunnable is posted to the main
     * looper.
     */
    Handler handler = new Handler();
    Runnable refreshRunnable = new RefreshRunnable(this);
    /**
     * Holds one entry per segment, with null where a segment had fewer than two points. It stays
     * null until a route is drawn, and then onCameraReady falls back to the default camera.
     */
    private List<com.google.android.gms.maps.model.k_2> polylines;
    private boolean autoRefresh;

    @Override
	protected int getContentLayoutId() {
		return R.layout.workout_complete_layout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        int screenHeight = getResources().getDisplayMetrics().heightPixels;

		// Both flags default to false when the intent lacks them; freeRun decides which workout
		// collection EXTRA_WORKOUT_INDEX refers to.
		startedFromService = getIntent().getBooleanExtra("EXTRA_WORKOUT_START_FROM_SERVICE", false);
		freeRun = getIntent().getBooleanExtra("EXTRA_FREE_RUN", false);

        resources = ((RunnerAndroidApplication) getApplication()).getCueTable();
        View background = findViewById(R.id.background);
        background.setBackgroundResource(resources.getResourceId("drawable/background"));
        
        if (freeRun) {
        	workout = ((RunnerAndroidApplication) getApplication()).getFreeRunWorkouts().getWorkout(getIntent().getIntExtra("EXTRA_WORKOUT_INDEX", 0));
        } else {
        	workout = ((RunnerAndroidApplication) getApplication()).getPlanWorkouts().getWorkout(getIntent().getIntExtra("EXTRA_WORKOUT_INDEX", 0));
        }
        
        // -1 is a sentinel meaning no explicit data index was passed.
        workoutDataIndex = getIntent().getIntExtra("EXTRA_WORKOUTDATA_INDEX", -1);
        if (workoutDataIndex == -1) {
        	workoutDataIndex = workout.getLastDataIndex();
        }
        
        autoRefresh = getIntent().getBooleanExtra("EXTRA_AUTO_REFRESH", false);
        
		mode = getIntent().getIntExtra("EXTRA_MODE", 0);
		
		TransparentActionBar actionBar = (TransparentActionBar) findViewById(R.id.transparentActionBar);
		actionBar.setCenterText(workout.getTitle());
		
		shareWidget = (WidgetShare) findViewById(R.id.viewShare);
		shareWidget.setOpen(false);
		
		vInfo = findViewById(R.id.viewDetailsInfo);
		
		// Mode 0 gets a toggleable map, mode 2 a map without the arrow, and every other mode hides
		// the map layout entirely (GONE).
		if (mode == 0 || mode == 2) {
			mapHeight = (int) getResources().getDimension(R.dimen.log_complete_height);
			minMapHeight = (int) getResources().getDimension(R.dimen.log_complete_min_height);
			
			// Example: a 1920 px screen and a 1000 px map give a ratio of 0.52, which is under
			// 2/3, so mapOffset = (1920 - 1000) / 8 = 115.
			if (mode == 0 && screenHeight > 0 && (double) mapHeight / screenHeight < 0.6666666666666666 && (double) mapHeight / screenHeight < 0.6666666666666666) {
				mapOffset = (screenHeight - mapHeight) / 8;
			}

            // The pixel range is doubled and divided by density to give milliseconds. For example,
            // 600 - 200 = 400 px at density 2.0 gives 400 * 2 / 2.0 = 400 ms. The arrow and height
            // animations share this duration, so they stay in step.
            animationDuration = (int) ((mapHeight - minMapHeight) * 2 / getResources().getDisplayMetrics().density);

            // Pivot type 1 is relative to the view itself, with 0.5 on both axes, so the arrow
            // turns about its centre. fillAfter keeps the end angle once the animation ends.
            arrowCollapseAnimation = new RotateAnimation(0, -180, 1, 0.5f, 1, 0.5f);
            arrowCollapseAnimation.setDuration(animationDuration);
            arrowCollapseAnimation.setFillAfter(true);
            
            arrowExpandAnimation = new RotateAnimation(-180, 0, 1, 0.5f, 1, 0.5f);
            arrowExpandAnimation.setDuration(animationDuration);
            arrowExpandAnimation.setFillAfter(true);
            
			View arrow = findViewById(R.id.btnArrow);

			if (mode == 2) {
				arrow.setVisibility(View.GONE);
			} else {

				arrow.setOnClickListener(new ArrowToggleListener(this, arrow));
			}
		} else {
            findViewById(R.id.viewMapLayout).setVisibility(View.GONE);
		}
		
		// Mode 2 skips the share button, summary, mood and comment setup, so editTextComments and
		// smileyButtons stay null in that mode.
		if (mode != 2) {
			// show share button in action bar
			actionBar.setRightButton(R.drawable.ic_social_share,
					new ShareClickListener(this));
			
			updateSummary();

	        editTextComments = (EditText) findViewById(R.id.editTextComments);

            smileyButtons = new ArrayList<RadioButton>();
            smileyButtons.add((RadioButton) findViewById(R.id.radioSmiley1));
			smileyButtons.add((RadioButton) findViewById(R.id.radioSmiley2));
			smileyButtons.add((RadioButton) findViewById(R.id.radioSmiley3));
			smileyButtons.add((RadioButton) findViewById(R.id.radioSmiley4));
            smileyButtons.add((RadioButton) findViewById(R.id.radioSmiley5));

            // The stored mood is clamped to a valid button index: -1 selects the first smiley and
            // 7 selects the fifth.
            smileyButtons.get(Math.max(0, Math.min(4, workout.getLog(workoutDataIndex).getMood()))).setChecked(true);
            
            for (int i = 0; i < smileyButtons.size(); i++) {
            	RadioButton vi = smileyButtons.get(i);
            	// The listener is attached after the initial check above, so restoring the stored
            	// mood does not fire it.
            	vi.setOnCheckedChangeListener(new SmileyCheckListener(this, i));
            }

			Button buttonLogUpdate = (Button) findViewById(R.id.buttonLogUpdate);
			buttonLogUpdate.setOnClickListener(new LogUpdateClickListener2(this));
		} else {
			vInfo.setVisibility(View.GONE);
		}
		
		// Draws the route only if mapEnabled is already true at this point; otherwise mapPending
		// stays true.
		showUpdateDialog();
		
		show10kApp = getResources().getBoolean(R.bool.post_workout_show_10k_app);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Unlike the GONE used in onCreate, INVISIBLE keeps the map's space in the layout.
		if (!mapEnabled && mode != 1) {
			findViewById(R.id.viewMapLayout).setVisibility(View.INVISIBLE);
		}

        // Refresh runs only between onResume and onPause: scheduling here and cancelling in
        // onPause keep callbacks from arriving while the activity is paused.
        if (autoRefresh) {
            scheduleRefresh();
        }
	}

	@Override
	protected void onPause() {
		super.onPause();

        cancelRefresh();
	}

	@Override
	public void onBackPressed() {
		// An open share widget consumes the back press by closing; only when nothing was open does
		// the activity go back.
		if (shareWidget != null && shareWidget.closeIfOpen()) {
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1101 refreshes the summary only when the result code is also 1101. Other
		// requests, except 9000, are passed on to the share widget.
		if (requestCode == 1101) {
			if (resultCode == 1101) {
				updateSummary();
			}
		} else if (shareWidget != null && requestCode != 9000) {
			shareWidget.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void finish() {
        // Only mode 0 syncs and may show a follow-up screen. Every follow-up intent carries
        // startedFromService along, and for workouts 2, 6 and 16 nothing opens once the app is
        // already rated.
        if (mode == 0) {
            WorkoutSyncService.triggerSync(this, 1);
			if (workout.getWorkoutId() == 2
					|| workout.getWorkoutId() == 6
                    || workout.getWorkoutId() == 16) {
				
				if (!RateStarActivity.isRated(this)) {
					Intent intent = new Intent(this, RateStarActivity.class);
					intent.putExtra("EXTRA_WORKOUT_START_FROM_SERVICE", startedFromService);
					startActivity(intent);
				}
				
			} else if (workout.getWorkoutId() == 1) {
				Intent intent = new Intent(this, KeyFeaturesActivity.class);
				intent.putExtra("EXTRA_WORKOUT_START_FROM_SERVICE", startedFromService);
				startActivity(intent);
			} else if (workout.getWorkoutId() == 9) {
				Intent intent = new Intent(this, PostworkoutActivity.class);
				intent.putExtra("EXTRA_POST_TYPE", 1);
				intent.putExtra("EXTRA_WORKOUT_START_FROM_SERVICE", startedFromService);
				startActivity(intent);
            } else if (workout.getWorkoutId() == 20 && show10kApp) {
                Intent intent = new Intent(this, PostworkoutActivity.class);
                intent.putExtra("EXTRA_POST_TYPE", 2);
                intent.putExtra("EXTRA_WORKOUT_START_FROM_SERVICE", startedFromService);
                startActivity(intent);
			} else if (startedFromService) {
				startActivity(new Intent().setClass(this, RunnerAndroidMainActivity.class));
			} else if (freeRun) {
                RunnerAndroidApplication.getInstance().trackEvent("free_run_complete");
            }
		} else if (startedFromService) {
			startActivity(new Intent().setClass(this, RunnerAndroidMainActivity.class));
		}
		// Always runs last, after any follow-up activity has been started.
		super.finish();
	}	    	
	
	// Index of the checked smiley, 0 if none is checked.
	final int setupMap() {
		// Scans in list order, so the first checked button wins. It also returns 0 in mode 2 or
		// before onCreate, where the list was never built.
		if (smileyButtons != null && smileyButtons.size() > 0) {
			for (int i = 0; i < smileyButtons.size(); i++) {
				if (smileyButtons.get(i).isChecked()) {
					return i;
				}
			}
		}
		return 0;
	}
		
	// Draws the route of the workout on the map, once the map is enabled.
	public void showUpdateDialog() {
		if (mapPending && workout != null && mapEnabled) {
			polylines = null;
			WorkoutRoute route = workout.getRoute(workoutDataIndex);
		
			boolean loaded = false;
			if (route.hasLocations(this)) {
	        	// Locations are filtered with accuracyThreshold and altitudeOffset, then split
	        	// into segments using the same threshold.
	        	List<List<LatLng>> s2 = MapPolylines.toSegments(route.getLocations(this, accuracyThreshold, altitudeOffset), accuracyThreshold);
        		
	        	// In dev mode, filtered segments are drawn, but polylines records only the
	        	// unfiltered ones, which come from an unlimited threshold and a 0.0 split value;
	        	// the camera therefore fits the unfiltered route.
	        	if (devMode) {
	        		List<List<LatLng>> noFilterPoints = MapPolylines.toSegments(route.getLocations(this, Float.MAX_VALUE, -1), 0.0);
	        		
	        		map.b();
	        		
	        		// line for filtered segments
		            if (s2 != null) {
		            	for (List<LatLng> segment : s2) {
		            		if (segment != null && segment.size() > 1) {
		            			MapPolylines.addPolyline(map, segment.toArray(new LatLng[segment.size()]), Color.BLUE, 8);
		            		}
		            	}
		            }		            
	        		
		            // Entries are added in segment order, with null placeholders, so their
		            // positions match the source segments.
		            polylines = new ArrayList<>();
		            // line for unfiltered points
		            if (s2 != null) {
		            	for (List<LatLng> segment : noFilterPoints) {
		            		com.google.android.gms.maps.model.k_2 polyline = null;
		            		if (segment != null && segment.size() > 1) {
		            			polyline = MapPolylines.addPolyline(map, segment.toArray(new LatLng[segment.size()]), Color.BLUE, 8);
		            		}
		            		polylines.add(polyline);
		            	}
		            }		            

	        	} else {
		            map.b();
		            
		            polylines = new ArrayList<>();
		            if (s2 != null) {
		            	for (List<LatLng> segment : s2) {
		            		com.google.android.gms.maps.model.k_2 polyline = null;
		            		if (segment != null && segment.size() > 1) {
		            			polyline = MapPolylines.addPolyline(map, segment.toArray(new LatLng[segment.size()]), Color.BLUE, 8);
		            		}
		            		polylines.add(polyline);
		            	}
		            }
	        	}
	        	
	        	// Set only when locations existed, so a route with no locations can still be drawn
	        	// by a later call.
	        	mapPending = false;
	        	loaded = true;
			}

			if (!loaded) {
			    map.b();
            }
		}
	}
	
	@Override
	protected void onCameraReady() {
        super.onCameraReady();

		if (mode != 1) {

			// A camera update is computed only once the map view is visible and laid out with a
			// non-zero size.
			if (map != null && mapView != null && mapView.getVisibility() == View.VISIBLE && mapView.getWidth() > 0 && mapView.getHeight() > 0) {
				
				com.google.android.gms.maps.a_2 update;
				if (polylines != null) {
					update = MapPolylines.cameraUpdateFor(mapView, polylines);
				} else {
					update = MapPolylines.defaultCameraUpdate();
				}

                map.a(update);
			}
			// In any mode other than 1, the map view is made visible even when the camera was not
			// moved.
			mapView.setVisibility(View.VISIBLE);
		}
	}
	
	public void expandDetails(View layoutMap, View arrow) {
		// Measuring and setting the full height before the animation starts gives ExpandAnimation
		// its target size.
		layoutMap.measure(LinearLayout.LayoutParams.MATCH_PARENT, mapHeight);
		layoutMap.getLayoutParams().height = mapHeight;

        Animation expand = new ExpandAnimation(this, layoutMap);
        expand.setDuration(animationDuration);

        layoutMap.startAnimation(expand);

        // Turns the arrow from 0 to -180 degrees at the same speed as the map grows.
        arrow.startAnimation(arrowCollapseAnimation);
	}

	public void collapseDetails(View layoutMap, View arrow) {
        // Rotates the arrow back from -180 to 0 while the map shrinks.
        Animation collapse = new CollapseAnimation(this, layoutMap);
		collapse.setDuration(animationDuration);

        layoutMap.startAnimation(collapse);

        arrow.startAnimation(arrowExpandAnimation);
	}
				
	final void updateSummary() {
		WorkoutLog workoutLog = workout.getLog(workoutDataIndex);
		WorkoutRoute route = workout.getRoute(workoutDataIndex);
		
		findViewById(R.id.viewTotalDistance).setOnClickListener(new DistanceClickListener2(this));
		// The unit label and the distance value come from the same useMiles check, so they always
		// agree.
		boolean useMiles = UnitSystem.get(this) == UnitSystem.IMPERIAL;
		TextView textDistanceUnit = (TextView) findViewById(R.id.textViewTotalDistanceUnit);
		if (useMiles) {
			textDistanceUnit.setText(R.string.util_miles);
		} else {
			textDistanceUnit.setText(R.string.util_km);
		}
		
		// Updates the log from the route before the distance and active time below are read from
		// it.
		route.updateLog(this, workoutLog, accuracyThreshold, altitudeOffset);
		
		// Passes 2 when the unit system is imperial and 1 otherwise.
		double distance = workout.getDistance(this, workoutDataIndex, useMiles ? 2 : 1, true, accuracyThreshold, altitudeOffset);
		int activeTime = workoutLog.getActiveTime();  // msecs
		((TextView) findViewById(R.id.textViewTotalDistance)).setText(String.format("%.2f", distance));
	
        // Active time is in milliseconds. For example, 125000 ms gives 125 s, then 2 minutes with
        // 5 s left, shown as "02:05". Minutes are not capped at 59.
        int seconds = activeTime / 1000 ;;
        int minutes = seconds / 60;
        seconds -= minutes * 60;
        
        ((TextView) findViewById(R.id.textViewTotalTime)).setText(String.format("%02d:%02d", minutes, seconds)) ;

        editTextComments = (EditText) findViewById(R.id.editTextComments);
    	
		WorkoutLog log = workout.getLog(workoutDataIndex);
		// A default comment shows as an empty box, unless the log had a target distance but
		// recorded no distance; in that case the stored comment text is shown.
		if (log.hasDefaultComment(this) && !(log.getTargetDistance() > 0 && log.getDistance() <= 0)) {
	        editTextComments.setText("");
		} else {
	        editTextComments.setText(log.getComment());
		}
	}

    private void scheduleRefresh() {
        // Removing first keeps at most one refresh pending, so repeated onResume calls do not
        // stack callbacks.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 1000);
    }

    private void cancelRefresh() {
        handler.removeCallbacks(refreshRunnable);
    }

}
