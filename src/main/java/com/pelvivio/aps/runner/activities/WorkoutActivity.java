/*
 * Runs the screen for one workout while a background service does the work behind it. The workout
 * is chosen from the application by intent extras, a start screen is shown, and the screen then
 * shows the timer, exercise labels, GPS state, distance, pace and music player. Every user action
 * and every preference change becomes an Intent passed to startService on RunnerBackgroundService.
 * A Messenger wrapping messengerHandler goes to the service so it can post messages back. The
 * boolean fields running, complete, locked, finishing and timerActive are shared by all callbacks
 * and decide what back, lock, dialog and lifecycle events do. Once finishing is set, every send
 * method drops its command so a stopped service is not started again.
 */
package com.pelvivio.aps.runner.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.ActivityIntents;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.UnitSystem;
import com.pelvivio.aps.runner.data.CueTable;
import com.pelvivio.aps.runner.data.Exercise;
import com.pelvivio.aps.runner.data.ExerciseColors;
import com.pelvivio.aps.runner.data.Workout2;
import com.pelvivio.aps.runner.services.RunnerBackgroundService;
import com.pelvivio.aps.runner.views.GpsStatusView;
import com.pelvivio.aps.runner.views.SmallTimerClock;
import com.pelvivio.aps.runner.views.TimerClock;
import com.pelvivio.aps.runner.views.UnlockListener;
import com.pelvivio.aps.runner.views.UnlockSlider;
import com.pelvivio.aps.runner.views.WorkoutTimerView;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import junit.framework.Assert;
import util.DurationFormatter;
import util.ImageLoadTask;

/**
 * Activity that runs a workout.
 */
public class WorkoutActivity extends RunnerBaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        UnlockListener, Observer {
    private static final String TAG = "WorkoutActivity";
    /**
     * Shown before the workout starts and reused by onWorkoutComplete for the completion screen;
     * timerLayout is its opposite and is hidden in both cases.
     */
    View startLayout;
    View timerLayout;
    /**
     * Hidden while timerActive is true and shown otherwise; onResume and setTimerActive both apply
     * this rule.
     */
    private View gpsContainer;

    // Current workout
    Workout2 workout;
    /**
     * Cached exercise at the last time passed to updateExercise; it is only looked up again when
     * the new time falls outside it, and it is null once the time is past the last exercise.
     */
    Exercise exercise;
    /**
     * Index of the cached exercise, or the workout's exercise count once the workout has run past
     * its last exercise.
     */
    private int exerciseIndex;
    /**
     * Index last drawn into the label; it starts at -1 so the first updateExercise call always
     * redraws.
     */
    int shownExerciseIndex;

    // Running state
    boolean running;
    /**
     * Set by onWorkoutComplete; after that the back key calls finishWorkout and the lock icon
     * stays hidden when unlocking.
     */
    boolean complete;
    /**
     * Kept in step with the unlock slider by showUnlockSlider and hideUnlockSlider; while true the
     * back key does nothing.
     */
    private boolean locked;

    /**
     * Lets the location dialog be requested at most once per activity instance: onCreate sets it
     * and requestLocationDialog clears it.
     */
    boolean locationPromptPending;
    /**
     * Whether timer ticks should be scheduled; onResume restarts ticks when it is true, because
     * onPause always stops them.
     */
    boolean timerActive;
    /**
     * Mirror of the settings_music preference, read in onCreate and refreshed in
     * onSharedPreferenceChanged; the player UI, song title and unlock mask depend on it.
     */
    private boolean musicEnabledFlag;
    private boolean playerReady;
    /**
     * Once true, the send methods, onResume and onPause stop calling startService, so the service
     * stays stopped after stopService.
     */
    private boolean finishing;


    // Units
    private boolean useMiles;
    /**
     * Last known distance in meters, redrawn in onResume so a unit change shows at once.
     */
    double distance;
    /**
     * Last known pace in seconds per meter, redrawn in onResume together with distance.
     */
    double pace;
    /**
     * True when the service already had a workout running at creation; then no workout index or
     * free-run flag is sent, and leaving without completing opens the main activity instead of
     * just finishing.
     */
    private boolean startedFromService;
    private boolean startFromNotification;

    /**
     * Read from the launch intent; it picks the free-run workout list and switches the timer and
     * buttons to stopwatch mode.
     */
    boolean freeRun;

    // Player
    boolean playerPaused;

    /**
     * Read from settings_dev_map on each resume; it enables the MENU key shortcut in onKeyDown.
     */
    private boolean devMode;
    /**
     * Held weakly so onDestroy can cancel a pending album art load without keeping the task alive.
     */
    private WeakReference<ImageLoadTask> albumArtTask;

    TimerClock timerClock;

    /**
     * A Messenger around this handler is put into the service intent in onCreate so the service
     * can send messages back to this screen.
     */
    private Handler messengerHandler = new ServiceMessageHandler(this);

    /**
     * Builds the screen and starts the service. The order matters: timerActive is set to true and
     * playerPaused to false just before setTimerActive(false) and setPlayerPaused(true, false).
     * Both setters act only on a change, so the opposite starting values make them stop ticks,
     * show the GPS container and set the play icon.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.workout_layout);
        // find the main views
        startLayout = findViewById(R.id.viewWorkoutStartLayout);
        timerLayout = findViewById(R.id.viewWorkoutTimerLayout);
        gpsContainer = findViewById(R.id.viewGpsContainer);

        ((RunnerAndroidApplication) this.getApplication()).registerSettingsObserver(this);

        // A free run always uses workout 0 of the free-run list. A normal run uses
        // EXTRA_WORKOUT_INDEX, which defaults to 0 when missing.
        freeRun = getIntent().getBooleanExtra("EXTRA_WORKOUT_FREERUN", false);
        if (freeRun) {
            workout = ((RunnerAndroidApplication) this.getApplication()).getFreeRunWorkouts().getWorkout(0);
        } else {
            // Assign workout
            workout = ((RunnerAndroidApplication) this.getApplication()).getWorkouts().getWorkout(
                    getIntent().getIntExtra("EXTRA_WORKOUT_INDEX", 0));
        }

        // Create timer clock, with style if freeRun
        timerClock = (TimerClock) findViewById(R.id.timerClock);
        // Style 2 is applied here and again in setupFreeRunButtons.
        if (freeRun) {
            timerClock.setStyle(2);
        }

        // The extra key must match, character for character, the key used by whatever builds the
        // notification intent.
        startFromNotification = getIntent().getBooleanExtra("START_FROM_NOTIFICATIN", false);

        // A workout already running in the service means this screen resumes it rather than
        // starting a new one.
        if (RunnerBackgroundService.isWorkoutRunning()) {
            startedFromService = true;
        } else if (startFromNotification && RunnerBackgroundService.isWorkoutRunning()) {
            startedFromService = true;
        }

        Log.i(TAG, "startFromService " + startedFromService);

        exercise = null;
        timerActive = true;
        playerPaused = false;
        playerReady = false;
        shownExerciseIndex = -1;
        exerciseIndex = -1;
        running = false;
        this.complete = false;
        locationPromptPending = true;
        finishing = false;
        locked = false;

        // Stops ticks and shows the GPS container for the start screen; this works only because
        // timerActive was set to true above.
        this.setTimerActive(false);
        this.setPlayerPaused(true, false);
        // Clears the sleeve image and stores a task reference, so onDestroy has something to
        // cancel.
        loadAlbumArt(null);
        // Clears the mask and window lock flags and shows the lock icon, since complete is still
        // false here.
        hideUnlockSlider();

        // Setup the button actions
        ((ImageButton) findViewById(R.id.imageButtonExercisePrevious))
                .setOnClickListener(new ExercisePreviousClickListener(this));

        ((ImageButton) findViewById(R.id.imageButtonExerciseNext))
                .setOnClickListener(new ExerciseNextClickListener(this));

        findViewById(R.id.imageViewLockScreen).setOnClickListener(new LockScreenClickListener(this));

        findViewById(R.id.imageViewSettings).setOnClickListener(new SettingsClickListener(this));

        findViewById(R.id.imageViewMusic).setOnClickListener(new MusicClickListener(this));

        ((Button) findViewById(R.id.buttonWorkoutStart))
                .setOnClickListener(new WorkoutStartClickListener(this));

        findViewById(R.id.textViewQuit).setOnClickListener(new QuitClickListener(this));

        ((ImageButton) findViewById(R.id.imageButtonPlayerPrevious))
                .setOnClickListener(new PlayerPreviousClickListener(this));

        ((ImageButton) findViewById(R.id.imageButtonPlayerPlayPause))
                .setOnClickListener(new PlayerPlayPauseClickListener(this));

        ((ImageButton) findViewById(R.id.imageButtonPlayerNext))
                .setOnClickListener(new PlayerNextClickListener(this));

        ((ImageButton) findViewById(R.id.imageButtonPlaylist)).setOnClickListener(new PlaylistClickListener(this));

        findViewById(R.id.viewWorkoutMiddleButton).setOnClickListener(new MiddleButtonClickListener(this));

        // Extra view config for free run
        setupFreeRunButtons();

        ((UnlockSlider) findViewById(R.id.unlockSlider)).setUnlockListener(this);

        // Set the current workout timer progress and exercise
        ((WorkoutTimerView) findViewById(R.id.workoutTimer)).setRange(workout.getDuration());

        // Draws exercise 0 state; because shownExerciseIndex is -1 the label and the previous
        // button are set on this first call.
        updateExercise(0);
        startLayout.setVisibility(View.VISIBLE);
        timerLayout.setVisibility(View.GONE);

        // Only a new workout tells the service its free-run mode; a resumed one keeps what the
        // service already has.
        if (!startedFromService) {
            sendFreeRunCommand(freeRun);
        }

        // Start the background service if not already running.
        final Intent intent = new Intent(this, RunnerBackgroundService.class);
        if (!startedFromService) {
            // tell service what workout we are starting if user is not resuming
            intent.putExtra("EXTRA_WORKOUT_INDEX", workout
                    .getIndex());
        }
        // Notifications stay off while this screen is visible; onPause asks for them again.
        intent.putExtra("EXTRA_SHOW_NOTIFICATIONS", false);
        intent.putExtra("EXTRA_MESSENGER",
                new Messenger(messengerHandler));
        // startService returns null when the service component cannot be found, and the assertion
        // then throws instead of going on silently.
        Assert.assertNotNull("Cannot run background service", startService(intent));

        // Setup player
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Each player, vibration and cue preference becomes one service command. The defaults
        // match those in onSharedPreferenceChanged, so a first launch and a later change give the
        // same command. The playlist is the one exception: it is sent with code 104 here but code
        // 5 on change.
        this.musicEnabledFlag = prefs.getBoolean("settings_music", true);
        this.sendPlayerCommand(this.musicEnabledFlag ? 102 : 103);
        this.setMusicUi(this.musicEnabledFlag);
        this.sendPlayerCommand(prefs.getBoolean("settings_shuffle", true)
                ? 6 : 7);
        this.sendPlayerLongCommand(104,
                prefs.getLong("settings_playlist", -1L));

        this.sendPlayerCommand(prefs.getBoolean("settings_repeat", false)
                ? 8 : 9);

        this.sendVibrationCommand(prefs.getBoolean("settings_vibration", false)
                ? 1 : 2);

        this.sendHalfwayCueCommand(prefs.getBoolean("settings_halfway_cue", true)
                ? 1 : 2);

        final Intent intent3 = new Intent(this, RunnerBackgroundService.class);
        intent3.putExtra("EXTRA_ACTIVITY_RESYNC", false);
        Assert.assertNotNull("Cannot run background service", startService(intent3));
        // Must come after musicEnabledFlag is read above, because the title shows the disabled
        // text whenever music is off.
        this.setSongTitle(null);

        // Registered after the initial sync so only later changes arrive; onDestroy unregisters
        // it.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Pure protein
        findViewById(R.id.viewPureProtein).setVisibility(View.GONE);

        View t = findViewById(R.id.textViewExerciseLabel);
        View timerView = findViewById(R.id.viewTimerContainer);

        // on low density screens, place the timer below the exercise label
        if (getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW) {

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) timerView.getLayoutParams();
            // A rule value of 0 removes CENTER_IN_PARENT, so the BELOW rule can position the
            // timer.
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            lp.addRule(RelativeLayout.BELOW, R.id.textViewExerciseLabel);
        } else {

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) t.getLayoutParams();
            lp.addRule(RelativeLayout.ABOVE, R.id.viewTimerContainer);
        }
    }

    /**
     * Extra button config for free run
     */
    final void setupFreeRunButtons() {
        // Does nothing for normal workouts. For a free run the pause, resume and finish views go
        // to the listeners together so each can switch the others' visibility; only pause is
        // visible at first.
        if (freeRun) {
            // Make timer look like a stopwatch
            final ImageView timer = (ImageView) findViewById(R.id.workoutTimer);
            timer.setImageResource(R.drawable.timer_background_free_run);

            // hide workout training buttons
            View w = findViewById(R.id.viewButtonsNormal);
            w.setVisibility(View.GONE);

            // show free run buttons
            w = findViewById(R.id.viewButtonsFreeRun);
            w.setVisibility(View.VISIBLE);

            timerClock.setStyle(2);

            // Setup listeners
            final View pause = findViewById(R.id.btnFreeRunPause);
            final View resume = findViewById(R.id.btnFreeRunResume);
            final View finish = findViewById(R.id.btnFreeRunEnd);

            // Pause is shown initially
            pause.setVisibility(View.VISIBLE);
            resume.setVisibility(View.GONE);
            finish.setVisibility(View.GONE);

            pause.setOnClickListener(new FreeRunPauseClickListener(this, pause, resume, finish));
            resume.setOnClickListener(new FreeRunResumeClickListener(this, pause, resume, finish));
            finish.setOnClickListener(new FreeRunEndClickListener(this));
        }
    }

    /**
     * Unregisters the preference listener added in onCreate and cancels the album art load if the
     * task still exists; the weak reference may already be empty.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        if (albumArtTask != null) {
            final ImageLoadTask task = albumArtTask.get();
            if (task != null) {
                task.cancel(true);
            }
        }
    }

    /**
     * Applies the same free-run and normal button group visibility as setupFreeRunButtons, without
     * touching listeners.
     */
    final void updateButtonGroups() {
        final View freerunButtonViewGroup = findViewById(R.id.viewButtonsFreeRun);
        final View normalButtonViewGroup = findViewById(R.id.viewButtonsNormal);
        if (freeRun) {
            freerunButtonViewGroup.setVisibility(View.VISIBLE);
            normalButtonViewGroup.setVisibility(View.GONE);
        } else {
            freerunButtonViewGroup.setVisibility(View.GONE);
            normalButtonViewGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-reads everything that may have changed while the screen was hidden: the background
     * resource from the cue table, dev mode, both GPS preferences and the unit system. Then it
     * redraws distance and pace from the stored fields.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        CueTable table = ((RunnerAndroidApplication) this.getApplication()).getCueTable();
        findViewById(R.id.background).setBackgroundResource(table.getResourceId("drawable/background"));

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        devMode = prefs.getBoolean("settings_dev_map", false);

        // Two GPS commands are sent on every resume, one from settings_fused and one from
        // settings_gps, so changes made in the settings screen reach the service.
        this.sendGpsCommand(prefs.getBoolean("settings_fused", true)
                ? 4 : 3);

        this.sendGpsCommand(prefs.getBoolean("settings_gps", true)
                ? 1 : 2);

        if (timerActive) {
            startTimerTicks();
        }

        // Restarts the service with notifications hidden unless this screen is already shutting
        // the workout down.
        if (!this.finishing) {
            final Intent intent = new Intent(this, RunnerBackgroundService.class);
            intent.putExtra("EXTRA_SHOW_NOTIFICATIONS", false);
            Assert.assertNotNull("Cannot run background service", startService(intent));
        }

        // Set the units
        useMiles = UnitSystem.get(this) == UnitSystem.IMPERIAL;

        // Distance
        final TextView distance = (TextView) findViewById(R.id.textViewDistanceUnit);
        final TextView pace = (TextView) findViewById(R.id.textViewPaceUnit);
        // findViewById returns null when the loaded layout lacks these views, so the unit labels
        // are only set when both exist.
        if (distance != null && pace != null) {
            if (useMiles) {
                distance.setText(R.string.info_distance_unit_mile);
                pace.setText(R.string.info_pace_unit_mile);
            } else {
                distance.setText(R.string.info_distance_unit_km);
                pace.setText(R.string.info_pace_unit_km);
            }
        }

        // Refresh with updated units
        showDistance(this.distance);
        showPace(this.pace);

        if (this.timerActive) {
            gpsContainer.setVisibility(View.INVISIBLE);
        } else {
            gpsContainer.setVisibility(View.VISIBLE);
        }

        super.onResume();
    }

    /**
     * Ticks always stop here. The service is told to show notifications while the screen is
     * hidden, but only when neither the system nor this class is finishing the activity, so a
     * stopped service is not started again.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        stopTimerTicks();

        if (!isFinishing() && !finishing) {

            // Start background service if not already running.
            final Intent intent = new Intent(this, RunnerBackgroundService.class);
            intent.putExtra("EXTRA_SHOW_NOTIFICATIONS", true);
            Assert.assertNotNull("Cannot run background service", startService(intent));
        }
        super.onPause();
    }

    /**
     * Aborts the workout, stops the background service and finishes the activity.
     */
    public void showUpdateDialog() {
        finishing = true;
        stopService(new Intent(this, RunnerBackgroundService.class));
        RunnerBackgroundService.releaseWakeLock();

        ((RunnerAndroidApplication) this.getApplication()).getWorkoutSession().discard();

        setResult(Activity.RESULT_OK, new Intent());
        if (!startedFromService) {
            finish();
        } else {
            startActivity(new Intent(this, RunnerAndroidMainActivity.class));
            finish();
        }
        Toast.makeText(this, getResources().getString(R.string.toast_abort_done), Toast.LENGTH_SHORT).show();
    }

    /**
     * Updates UI to show workout is over.
     */
    public void onWorkoutComplete() {
        startLayout.setVisibility(View.VISIBLE);
        timerLayout.setVisibility(View.GONE);
        findViewById(R.id.viewPlayer).setVisibility(View.INVISIBLE);

        this.complete = true;
        ((TextView) findViewById(R.id.textViewButtonWorkoutStart))
                .setText(R.string.workout_complete);
        ((Button) findViewById(R.id.buttonWorkoutStart))
                .setText(R.string.workout_button_continue);
        // Hide the top bar
        this.hideTopBar();
        if (locked) {
            this.showUnlockSlider();
        }

        // Pure protein
        if (RunnerAndroidApplication.isPureProteinEnabled()) {
            findViewById(R.id.viewPureProtein).setVisibility(View.VISIBLE);
        }

        ((GpsStatusView) findViewById(R.id.gpsStatusViewStart))
                .setStatus(0);
        ((GpsStatusView) findViewById(R.id.gpsStatusView))
                .setStatus(0);
    }

    /**
     * Hides top bar buttons
     */
    private void hideTopBar() {
        final LinearLayout topBar = (LinearLayout) findViewById(R.id.viewTopBar);
        for (int i = 0; i < topBar.getChildCount(); i++) {
            topBar.getChildAt(i).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stops the background service and shows the workout results.
     */
    final void finishWorkout() {
        finishing = true;

        stopService(new Intent(this, RunnerBackgroundService.class));
        RunnerBackgroundService.releaseWakeLock();

        setResult(Activity.RESULT_OK, new Intent());

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        finish();

        // On first launch without a signed in user, offer to connect
        if ((prefs.getBoolean("PREF_FIRST_LAUNCH_SIGN_IN", true) && RunnerAndroidApplication.getSignedInUser() == null)) {
            if (RunnerAndroidApplication.getInstance().isConnectAvailable()) {
                // First launch is false
                prefs.edit().putBoolean("PREF_FIRST_LAUNCH_SIGN_IN", false).commit();
                Intent workoutScreen = ActivityIntents.create(this, ConnectActivity.class);
                Bundle data = new Bundle();
                data.putInt("EXTRA_WORKOUT_INDEX", workout.getIndex());
                data.putInt("EXTRA_MODE", 0);
                data.putBoolean("EXTRA_FREE_RUN", freeRun);
                data.putBoolean("EXTRA_WORKOUT_START_FROM_SERVICE", startedFromService);
                workoutScreen.putExtra("EXTRA_FROM", "workout");
                workoutScreen.putExtras(data);
                startActivity(workoutScreen);
                return;
            }
        }

        final Intent intent = ActivityIntents.create(this, WorkoutCompleteActivity.class);
        intent.putExtra("EXTRA_WORKOUT_INDEX", workout.getIndex());
        intent.putExtra("EXTRA_MODE", 0);
        intent.putExtra("EXTRA_FREE_RUN", freeRun);
        intent.putExtra("EXTRA_WORKOUT_START_FROM_SERVICE", startedFromService);
        startActivity(intent);
    }

    /**
     * The prompt appears only before the workout runs, only once, and never after completion. The
     * id follows the flags: gps with network gives 412, gps alone gives 413, and no gps gives 414.
     * For example, gps=true and network=false gives 413, which onCreateDialog builds with the
     * network strings.
     */
    public void requestLocationDialog(boolean gps, boolean network) {
        if (!running && locationPromptPending && !this.complete) {
            // Gps location prompt enabled for activity
            locationPromptPending = false;
            final int id = gps ? (network ? 412 : 413) : 414;
            this.showDialogSafely(id);
        }
    }

    // Override this method to show dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        AlertDialog alert;
        if (id == 412
                || id == 413
                || id == 414) {
            String message = "";
            String title = "";
            if (id == 412) {
                message = getString(R.string.dialog_location_all_label);
                title = getString(R.string.dialog_location_all_title);
            } else if (id == 413) {
                message = getString(R.string.dialog_location_network_label);
                title = getString(R.string.dialog_location_network_title);
            } else {
                message = getString(R.string.dialog_location_gps_label);
                title = getString(R.string.dialog_location_gps_title);
            }
            builder = new AlertDialog.Builder(this);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_location_yes, new LocationSettingsClickListener(this))
                    .setNegativeButton(R.string.dialog_location_no, new LocationDeclineClickListener(this));
            alert = builder.create();
            alert.setTitle(title);
            dialog = alert;
        } else if (id == 411) {
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_abort_confirm)
                    .setCancelable(true)
                    .setPositiveButton(R.string.dialog_abort_yes, new AbortConfirmClickListener(this))
                    .setNegativeButton(R.string.dialog_abort_no, new AbortCancelClickListener(this));
            alert = builder.create();
            alert.setTitle(R.string.dialog_abort_title);
            dialog = alert;
        } else if (id == 415) {
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_maps_missing_label)
                    .setCancelable(true)
                    .setNegativeButton(R.string.dialog_maps_missing_ok, new MapsMissingClickListener(this));
            alert = builder.create();
            alert.setTitle(R.string.dialog_maps_missing_title);
            dialog = alert;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Ignored while locked. A running, unfinished workout asks for confirmation through dialog
     * 411, and a complete one goes to finishWorkout. A workout that never started is aborted at
     * once like showUpdateDialog, but without the toast.
     */
    @Override
    public void onBackPressed() {
        if (!locked) {
            if (running && !this.complete) {
                showDialogSafely(411);
            } else if (this.complete) {
                finishWorkout();
            } else {
                finishing = true;
                // stop the background service
                stopService(new Intent(WorkoutActivity.this, RunnerBackgroundService.class));
                RunnerBackgroundService.releaseWakeLock();
                setResult(Activity.RESULT_OK, new Intent());
                ((RunnerAndroidApplication) this.getApplication()).getWorkoutSession().discard();
                if (!startedFromService) {
                    finish();
                } else {
                    // open main screen
                    startActivity(new Intent(this, RunnerAndroidMainActivity.class));
                    finish();
                }
            }
        }
    }

    /**
     * In dev mode, MENU while running opens the completion screen in mode 2 and consumes the key.
     * The screen points at the last workout data entry when there is one; for example, 3 entries
     * give EXTRA_WORKOUTDATA_INDEX 2. All other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retval = true;
        if (devMode && running && keyCode == KeyEvent.KEYCODE_MENU) {
            // Show the workout complete summary in dev mode.
            final Intent intent = new Intent().setClass(this, WorkoutCompleteActivity.class);
            if (workout != null) {
                intent.putExtra("EXTRA_WORKOUT_INDEX", workout.getIndex());
                intent.putExtra("EXTRA_MODE", 2);
                intent.putExtra("EXTRA_FREE_RUN", freeRun);
                if (workout.getWorkoutData() != null && workout.getWorkoutData().size() > 0) {
                    intent.putExtra("EXTRA_WORKOUTDATA_INDEX", workout
                            .getWorkoutData().size() - 1);
                }
            }
            intent.putExtra("EXTRA_AUTO_REFRESH", true);
            startActivity(intent);
        } else {
            retval = super.onKeyDown(keyCode, event);
        }
        return retval;
    }

    /**
     * Formats seconds as m:ss, adding a tens-of-minutes digit from 600 seconds up. For example, 95
     * gives "1:35", and 754 gives "1" + "2" + ":" + "3" + "4" = "12:34".
     */
    private String formatTime(int time) {
        return ((time >= 600) ? Integer.toString((time / 600) % 10) : "")
                + Integer.toString((time / 60) % 10)
                + ":"
                + Integer.toString((time % 60) / 10)
                + Integer.toString(time % 10);
    }

    /**
     * Updates the exercise views for the given workout time.
     *
     * @param time Time position in this workout
     */
    public void updateExercise(int time) {
        // The cached exercise is reused while it still contains time, so most ticks skip the
        // workout lookup.
        if (exercise == null || !exercise.contains(time)) {
            exercise = workout.getExerciseAt((long) time);
            Log.i(TAG, "New exercise for time=" + time);
        }
        // Past the last exercise the index becomes the exercise count, which also makes the
        // next-exercise check below find nothing.
        if (exercise == null) {
            exerciseIndex = workout.getExerciseCount();
        } else {
            exerciseIndex = exercise.getIndex();
        }

        if ((shownExerciseIndex != exerciseIndex)) {
            shownExerciseIndex = exerciseIndex;

            final TextView text = (TextView) findViewById(R.id.textViewExerciseLabel);

            if (exercise != null) {
                text.setText(exercise.getName());
                text.setTextColor(ExerciseColors.getTextColor(exercise));
            } else {
                text.setText(R.string.workout_complete);
                text.setTextColor(ExerciseColors.getTextColor(null));
            }
            // Buttons
            findViewById(R.id.imageButtonExercisePrevious).setVisibility(
                    (exerciseIndex > 0) ? View.VISIBLE : View.INVISIBLE);

            if (timerActive) {
                startTimerTicks();
            }
        }

        // Update the workout timer
        final WorkoutTimerView workoutTimer = (WorkoutTimerView) findViewById(R.id.workoutTimer);
        // update timer for normal operation mode, skip free run mode.
        if (!freeRun) {
            final SmallTimerClock smallTimerClock = (SmallTimerClock)
                    findViewById(R.id.smallTimerClock);
            // The big clock shows time left in the current exercise and the small clock time left
            // in the workout. For example, an exercise starting at 300 with duration 60 at time
            // 330 shows 60 - 30 = 30. Exercise type 2 switches the big clock to its alternate
            // color.
            if (exercise != null) {
                workoutTimer.setProgress(time);
                timerClock.setTime(exercise.getDuration() -
                        (time - exercise.getStartTime()));

                smallTimerClock.setTime(workout.getDuration() - time);

                timerClock.setAlternateColor(
                        exercise.getType() == 2);
            } else {
                // After the last exercise the progress bar is filled and both clocks show zero.
                workoutTimer.setProgress(workout.getDuration());
                timerClock.setTime(0);
                smallTimerClock.setTime(0);

                timerClock.setAlternateColor(false);
            }
        } else {
            // free run
            workoutTimer.setProgress(0);
            findViewById(R.id.relativeLayoutTimer3).setVisibility(View.INVISIBLE);
            timerClock.setAlternateColor(false);
            if (exercise != null) {
                timerClock.setTime(time);
            } else {
                timerClock.setTime(0);
            }
        }

        // Update the next exercise cue.
        final Exercise nextExercise;
        // A next exercise exists only when the index is below count - 1. With 5 exercises, index 3
        // shows exercise 4, index 4 shows none, and the past-the-end index 5 shows none as well.
        if (exerciseIndex < workout.getExerciseCount() - 1) {
            nextExercise = workout.getExercise(exerciseIndex + 1);
        } else {
            nextExercise = null;
        }

        // GPS views
        final TextView nextName = (TextView) findViewById(R.id.textViewNextName);
        final TextView nextValue = (TextView) findViewById(R.id.textViewNextValue);
        final TextView nextLabel = (TextView) findViewById(R.id.textViewNextLabel);

        // No GPS views
        final TextView noGpsNextName = (TextView) findViewById(R.id.textViewNoGpsNextName);
        final TextView noGpsNextValue = (TextView) findViewById(R.id.textViewNoGpsNextValue);
        final TextView noGpsNextLabel = (TextView) findViewById(R.id.textViewNoGpsNextLabel);

        // The GPS and no-GPS panels get the same values, because setNoGpsVisible decides which
        // panel the user sees.
        if (nextExercise != null) {
            // GPS
            final String name = nextExercise.getName();
            nextName.setText(name);
            nextName.setVisibility(View.VISIBLE);
            // No GPS
            noGpsNextName.setText(name);
            noGpsNextName.setVisibility(View.VISIBLE);

            final String nextTime = formatTime(nextExercise.getDuration());
            // GPS
            nextValue.setVisibility(View.VISIBLE);
            nextValue.setText(nextTime);
            // No GPS
            noGpsNextValue.setVisibility(View.VISIBLE);
            noGpsNextValue.setText(nextTime);

            // GPS
            nextLabel.setVisibility(View.VISIBLE);
            // No GPS
            noGpsNextLabel.setVisibility(View.VISIBLE);
        } else {
            //GPS
            nextName.setVisibility(View.INVISIBLE);
            nextValue.setVisibility(View.INVISIBLE);
            nextLabel.setVisibility(View.INVISIBLE);
            // No GPS
            noGpsNextName.setVisibility(View.INVISIBLE);
            noGpsNextValue.setVisibility(View.INVISIBLE);
            noGpsNextLabel.setVisibility(View.INVISIBLE);
        }
    }

    // Send messages to the service.
    // *** The service may not be started! ***

    /**
     * Post a message to the service. The service may not be running and it may not be
     * started at this point.
     *
     * @param command Command code.
     */
    final void sendWorkoutCommand(int command) {
        if (!finishing) {
            final Intent intent = new Intent(this, RunnerBackgroundService.class);
            intent.putExtra("EXTRA_WORKOUT_COMMAND", command);
            Assert.assertNotNull("Cannot run background service", startService(intent));
        }
    }

    /**
     * Notifies the free run status to the background service
     *
     * @param freeRun true for a free run
     */
    private void sendFreeRunCommand(boolean freeRun) {
        // Sent only from onCreate, and only for a workout this screen starts itself.
        if (!finishing) {
            Intent intent = new Intent(this, RunnerBackgroundService.class);
            intent.putExtra("EXTRA_FREE_RUN_COMMAND", freeRun);
            Assert.assertNotNull("Cannot run background service", startService(intent));
        }
    }

    /**
     * Post a message to the service. The service may not be running and it may not be
     * started at this point.
     *
     * @param command Command code.
     */
    final void sendPlayerCommand(int command) {
        // The same analytics event is logged for every player command, including the ones sent
        // from preferences in onCreate.
        if (!finishing) {
            FlurryAgent.logEvent("MUSIC_PLAY");
            final Intent intent = new Intent(this, RunnerBackgroundService.class);
            intent.putExtra("EXTRA_PLAYER_COMMAND", command);
            Assert.assertNotNull("Cannot run background service", startService(intent));
        }
    }

    /**
     * Post a message to the service. The service may not be running and it may not be
     * started at this point.
     *
     * @param command Command code.
     * @param param   long parameter
     */
    private void sendPlayerLongCommand(int command, long param) {
        // Carries the command and a long value together in one Intent, as used for the playlist
        // id.
        if (!finishing) {
            final Intent intent = new Intent(this, RunnerBackgroundService.class);
            intent.putExtra("EXTRA_PLAYER_COMMAND", command);
            intent.putExtra("EXTRA_PLAYER_LONG_PARAM", param);
            Assert.assertNotNull("Cannot run background service", startService(intent));
        }
    }

    /**
     * Post a message to the service. The service may not be running and it may not be
     * started at this point.
     *
     * @param command Command code.
     */
    private void sendGpsCommand(int command) {
        if (!finishing) {
            final Intent intent = new Intent(this, RunnerBackgroundService.class);
            intent.putExtra("EXTRA_GPS_COMMAND", command);
            Assert.assertNotNull("Cannot run background service", startService(intent));
        }
    }

    /**
     * Post a message to the service. The service may not be running and it may not be
     * started at this point.
     *
     * @param command Command code.
     */
    private void sendVibrationCommand(int command) {
        if (!finishing) {
            final Intent intent = new Intent(this, RunnerBackgroundService.class);
            intent.putExtra("EXTRA_VIBRATION_COMMAND", command);
            Assert.assertNotNull("Cannot run background service", startService(intent));
        }
    }

    /**
     * Post a message to the service. The service may not be running and it may not be
     * started at this point.
     *
     * @param command Command code.
     */
    private void sendHalfwayCueCommand(int command) {
        if (!finishing) {
            final Intent intent = new Intent(this, RunnerBackgroundService.class);
            intent.putExtra("EXTRA_HALFWAY_CUE_COMMAND", command);
            Assert.assertNotNull("Cannot run background service", startService(intent));
        }
    }

    /**
     * Post a message to the service. The service may not be running and it may not be
     * started at this point.
     */
    private void sendTrainerChanged() {
        // Sends only a change flag; the new trainer value is not included.
        if (!finishing) {
            final Intent intent = new Intent(this, RunnerBackgroundService.class);
            intent.putExtra("EXTRA_TRAINER_CHANGED", Boolean.TRUE);
            Assert.assertNotNull("Cannot run background service", startService(intent));
        }
    }

    // Timer control

    private void setTimerActive(boolean active) {
        // Acts only on a change, so repeated calls do not restart ticks. The pause view's
        // background and the GPS container visibility follow the new state, as in onResume.
        if (timerActive != active) {
            timerActive = active;
            if (timerActive) {
                startTimerTicks();
            } else {
                stopTimerTicks();
            }
            findViewById(R.id.viewWorkoutPause)
                    .setBackgroundResource(timerActive
                            ? R.drawable.selector_btn_exercise_resume
                            : R.drawable.selector_btn_exercise_pause);
            if (timerActive) {
                gpsContainer.setVisibility(View.INVISIBLE);
            } else {
                gpsContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the player pause state and updates the play/pause button.
     *
     * @param paused Pause flag.
     * @param update Not used.
     */
    final void setPlayerPaused(boolean paused, boolean update) {
        // The icon is updated only when the state changes; the second argument is not read.
        if (playerPaused != paused) {
            playerPaused = paused;
            // set UI
            ((ImageButton) findViewById(R.id.imageButtonPlayerPlayPause))
                    .setImageResource(playerPaused
                            ? R.drawable.selector_btn_player_play
                            : R.drawable.selector_btn_player_pause);
        }
    }

    /**
     * Sets song title label
     *
     * @param title Song title to be displayed.
     */
    private void setSongTitle(String title) {
        // Disabled music takes priority over the title; a null or empty title shows the stopped
        // text.
        final TextView songTitle = (TextView) findViewById(R.id.textViewSongTitle);
        if (!this.musicEnabledFlag) {
            songTitle.setText(this.getResources().getString(
                    R.string.player_playback_disabled));
        } else if (title == null || "".equals(title)) {
            songTitle.setText(this.getResources().getString(
                    R.string.player_playback_stopped));
        } else {
            songTitle.setText(title);
        }
    }

    /**
     * Enables or disables the player UI according to the flag.
     * Note that this is only the UI, the actual
     * player needs to be enabled through a command to the service.
     *
     * @param enabled Enabled flag.
     */
    private void setMusicUi(boolean enabled) {
        // The player panel and the music icon with its divider are shown opposite to each other:
        // when music is on the panel shows and the icon hides.
        findViewById(R.id.viewPlayer).setVisibility(
                enabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.imageViewMusic).setVisibility(
                enabled ? View.GONE : View.VISIBLE);
        findViewById(R.id.viewMusicIcDivider).setVisibility(
                !enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the song's album art
     *
     * @param url URI of the album art.
     */
    private void loadAlbumArt(String url) {
        Log.d(TAG, "Album art URI=" + ((url == null) ? "null" : url.toString()));
        ((ImageView) findViewById(R.id.imagePlayerSleeve)).setTag(0L);
        albumArtTask = new WeakReference<>(DurationFormatter
                .loadImage(this, url, (ImageView) findViewById(R.id.imagePlayerSleeve), 0L));
    }

    /**
     * Handler used to schedule ticks
     */
    Handler uiHandler = new Handler();

    boolean timerScheduled = false;

    /**
     * Starts ticks
     */
    private void startTimerTicks() {
        // Any pending tick is removed before posting so repeated calls never stack ticks; the
        // first tick runs after 500 ms.
        uiHandler.removeCallbacks(timerTick);
        timerClock.setVisibility(View.VISIBLE);
        timerScheduled = true;
        uiHandler.postDelayed(timerTick, 500);
    }

    /**
     * Stops tick
     */
    private void stopTimerTicks() {
        // Removes the pending tick; the clock view itself stays visible.
        uiHandler.removeCallbacks(timerTick);
        timerClock.setVisibility(View.VISIBLE);
    }

    /**
     * Ticks runnable
     */
    Runnable timerTick = new TimerTickRunnable(this);


    /**
     * Opens Playlist Manager activity.
     */
    final void openPlaylistManager() {
        // The current playlist id is passed only when music is enabled, with -2 as the default
        // when none is stored.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        final Intent intent = new Intent().setClass(this, PlaylistManagerActivity.class);

        if (prefs.getBoolean("settings_music", true)) {

            intent.putExtra("EXTRA_PLAYLIST_ID", prefs.getLong("settings_playlist",
                    -2L));
        }


        FlurryAgent.logEvent("MUSIC_CONTROL_PLAYLIST_SELECT");
        startActivityForResult(intent, 0);
    }

    /**
     * Handles incoming message to update the GPS status visual cues (icons).
     *
     * @param status GPS status code.
     */
    final void updateGpsStatus(int status) {
        // Service codes map as 26 to 1, 27 to 2, 28 to 3 and anything else to 0; code 26 also
        // resets the pace display. While running, only the in-workout view shows the status and
        // the start view shows 0, and before running the reverse. For example, 27 while running
        // gives 2 on gpsStatusView and 0 on the start view.
        int gpsStatus = 0;
        switch (status) {
            case 26:
                showPace(0.0);
                gpsStatus = 1;
                break;
            case 27:
                gpsStatus = 2;
                break;
            case 28:
                gpsStatus = 3;
                break;
        }
        final GpsStatusView view = (GpsStatusView) findViewById(R.id.gpsStatusView);
        final GpsStatusView view2 = (GpsStatusView) findViewById(R.id.gpsStatusViewStart);
        view.setStatus(running ? gpsStatus
                : 0);
        view2.setStatus(running ? 0
                : gpsStatus);

        // Any non-zero status shows the distance, pace and next panels; status 0 shows the no-GPS
        // panel.
        setNoGpsVisible(gpsStatus != 0);
    }

    /**
     * Using  GPS status, this is the method that decides whether we show GPS related info
     * to the user or show him the no GPS mode
     * @param show true to show the GPS related info
     */
    private void setNoGpsVisible(boolean show) {

        final View viewWorkoutInfoNoGps = findViewById(R.id.viewWorkoutInfoNoGps);
        final View relativeLayoutDistance = findViewById(R.id.relativeLayoutDistance);
        final View relativeLayoutPace = findViewById(R.id.relativeLayoutPace);
        final View relativeLayoutNext = findViewById(R.id.relativeLayoutNext);


        // true shows the GPS panels and hides the no-GPS panel; false does the opposite.
        if (show) {
            viewWorkoutInfoNoGps.setVisibility(View.GONE);
            relativeLayoutDistance.setVisibility(View.VISIBLE);
            relativeLayoutPace.setVisibility(View.VISIBLE);
            relativeLayoutNext.setVisibility(View.VISIBLE);
        } else {
            viewWorkoutInfoNoGps.setVisibility(View.VISIBLE);
            relativeLayoutDistance.setVisibility(View.GONE);
            relativeLayoutPace.setVisibility(View.GONE);
            relativeLayoutNext.setVisibility(View.GONE);
        }
    }

    // Helpers

    /**
     * Format and show distance in workout screen
     *
     * @param v distance in meters.
     */
    private void showDistance(double v) {
        final TextView text = (TextView) findViewById(R.id.textViewDistanceValue);
        if (text != null) {
            // Meters are divided by 1609.344 for miles or 1000 for kilometers and shown with two
            // decimals. For example, 2500 m shows "2.50" km or "1.55" mi. Zero or negative values
            // show "0.00". String.format uses the default locale, so the decimal separator follows
            // it.
            if (v > 0) {
                if (useMiles) {
                    text.setText(String.format("%3.2f", (v / 1609.344)));
                } else {
                    text.setText(String.format("%3.2f", (v / 1000.0)));
                }
            } else {
                text.setText("0.00");
            }
        }
    }

    /**
     * Format and show pace in workout screen
     *
     * @param v pace in seconds per meter.
     */
    private void showPace(double v) {
        final TextView text = (TextView) findViewById(R.id.textViewPaceValue);
        if (text != null) {
            // Seconds per meter times meters per unit gives seconds per unit, shown as mm:ss. For
            // example, 0.36 s/m gives 360 s, shown as "06:00" per km, or 579.36 s, shown as
            // "09:39" per mile. Zero or negative pace shows "--:--".
            if (v > 0) {
                double pace = 0.0;
                if (useMiles) {
                    pace = 1609.344 * v;
                } else {
                    pace = 1000.0 * v;
                }
                text.setText(String.format("%02d:%02d", (int) (pace / 60),
                        (int) (pace % 60)));
            } else {
                text.setText("--:--");
            }
        }
    }

    // Preference Listener
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        int command;
        boolean enabled;
        Log.v(TAG, "Setting changed for key = " + key);
        // Each key maps to the same command codes and defaults as in onCreate, except the
        // playlist, which uses code 5. The music key also updates the player UI and the title, and
        // unknown keys are only logged.
        if ("settings_halfway_cue".equals(key)) {
            enabled = sharedPreferences.getBoolean(key, true);
            command = enabled ? 1
                    : 2;
            this.sendHalfwayCueCommand(command);
        } else if ("settings_vibration".equals(key)) {
            enabled = sharedPreferences.getBoolean(key, false);
            command = enabled ? 1
                    : 2;
            this.sendVibrationCommand(command);
        } else if ("settings_repeat".equals(key)) {
            enabled = sharedPreferences.getBoolean(key, false);
            command = enabled ? 8
                    : 9;
            this.sendPlayerCommand(command);
        } else if ("settings_shuffle".equals(key)) {
            enabled = sharedPreferences.getBoolean(key, true);
            command = enabled ? 6
                    : 7;
            this.sendPlayerCommand(command);
        } else if ("settings_music".equals(key)) {
            this.musicEnabledFlag = sharedPreferences.getBoolean(key, true);
            this.sendPlayerCommand(this.musicEnabledFlag ? 102
                    : 103);
            this.setMusicUi(this.musicEnabledFlag);
            this.setSongTitle(null);
        } else if ("settings_playlist".equals(key)) {
            final long playlistId = sharedPreferences.getLong(key, -1L);
            this.sendPlayerLongCommand(5, playlistId);
        } else {
            Log.v(TAG, "Ignoring change for key = " + key);
        }
    }

    /**
     * Notifies the background service when the trainer setting changes.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Called through the settings observer registered in onCreate; only the settings_trainer
        // key is passed on to the service.
        if (data.equals("settings_trainer")) {
            this.sendTrainerChanged();
        }
    }

    /**
     * Shows the unlock slider and locks UI.
     */

    public void showUnlockSlider() {

        // Shows every view tagged "mask" under the background to block touches. The player mask is
        // hidden when music is off because the player panel is gone. The window flags keep the
        // screen on and show it over the keyguard, and setting locked makes the back key do
        // nothing.
        View mask = findViewById(R.id.background);
        setViewVisibilityByTag((ViewGroup) mask, "mask", true);
        if (!musicEnabledFlag) {
            findViewById(R.id.viewMaskPlayer).setVisibility(View.GONE);
        }
        findViewById(R.id.imageViewLockScreen).setVisibility(View.INVISIBLE);
        findViewById(R.id.unlockSlider).setVisibility(View.VISIBLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.locked = true;
    }


    /**
     * Hides the unlock slider and unlocks UI.
     */
    public void hideUnlockSlider() {
        // Undoes showUnlockSlider. The lock icon comes back only while the workout is incomplete,
        // since onWorkoutComplete hides the top bar for good.
        View mask = findViewById(R.id.background);
        setViewVisibilityByTag(mask, "mask", false);

        if (!this.complete) {
            findViewById(R.id.imageViewLockScreen).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.unlockSlider).setVisibility(View.INVISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.locked = false;
    }

    @Override
    public void onUnlock() {
        // Called by the UnlockSlider that onCreate registers this activity with.
        hideUnlockSlider();
    }
}
