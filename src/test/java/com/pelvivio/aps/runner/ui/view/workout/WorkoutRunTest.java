package com.pelvivio.aps.runner.ui.view.workout;

import static com.pelvivio.aps.runner.Robolectrics.screenshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.Robolectrics;
import com.pelvivio.aps.runner.model.sync.WorkoutUploader;
import com.pelvivio.aps.runner.service.RunnerBackgroundService;
import com.pelvivio.aps.runner.ui.view.log.details.LogDetailsActivity;
import com.pelvivio.aps.runner.ui.view.settings.SettingsSelectTrainerActivity;
import com.pelvivio.aps.runner.ui.view.settings.TabSettingsActivity;
import com.pelvivio.aps.runner.ui.widget.TimerClock;
import com.pelvivio.aps.runner.ui.widget.TrainingPlanProgressView;
import com.pelvivio.aps.runner.ui.widget.WorkoutGallery;
import com.pelvivio.aps.runner.ui.widget.wheel.WheelView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.TrainingPlan;
import app.data.Workout;
import app.data.WorkoutUserData;
import standin.Accounts;
import standin.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The workout tab's jobs: a workout or free run started from the tab runs on the background
 * service (timer, GPS track, pause, skip, quit), comes back from the service's notification, takes
 * a distance by hand when GPS gave none, and its summary saves it to the log and opens the popups
 * after a workout; the trainer is chosen from the run screen and from the workout options. The
 * screens the service is started from hand it their intents here, as startService would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkoutRunTest {

    /** The test's clock may step on by a frame (15 ms) while the screens and the service hand over. */
    private static final double CLOCK_STEP = 20;

    private Application app;
    private ServiceController<RunnerBackgroundService> serviceController;
    private RunnerBackgroundService service;
    private StandInServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_distance_unit", "metric").commit();
    }

    @Test
    public void aWorkoutStartedFromTheTabIsTimedTrackedAndSavedToTheLog() throws Exception {
        TabWorkoutActivity tab = Robolectric.buildActivity(TabWorkoutActivity.class,
                new Intent(app, TabWorkoutActivity.class)).setup().get();
        idle();
        screenshot(tab, "workout-tab");
        // the first slide is week 1 day 1, nothing run yet: its start button opens the run screen
        WorkoutGallery gallery = tab.findViewById(R.id.workout_gallery);
        assertEquals(0, gallery.getSelectedItemPosition());
        gallery.getSelectedView().findViewById(R.id.textViewSlideButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(tab).getNextStartedActivityForResult();
        assertEquals(WorkoutActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.intent.getIntExtra("EXTRA_WORKOUT_INDEX", -1));

        WorkoutActivity run = Robolectric.buildActivity(WorkoutActivity.class, started.intent).setup().get();
        startService();
        deliver();
        screenshot(run, "workout-run-start");

        run.findViewById(R.id.buttonWorkoutStart).performClick();
        long startTime = SystemClock.elapsedRealtime();
        deliver();
        // the service's start message switched the screen to the timer
        assertEquals(View.VISIBLE, run.findViewById(R.id.viewWorkoutTimerLayout).getVisibility());

        // ten seconds of running, with two GPS fixes 0.00135 degrees of latitude apart (150 m)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        fix(40.0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        fix(40.00135);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screenshot(run, "workout-run-timer");
        assertEquals("0.15", ((TextView) run.findViewById(R.id.textViewDistanceValue)).getText().toString());

        // skipping the remaining intervals completes the workout and opens its summary
        long endTime = 0;
        for (int i = 0; i < 40 && !run.isFinishing(); i++) {
            run.findViewById(R.id.imageButtonExerciseNext).performClick();
            endTime = SystemClock.elapsedRealtime();
            deliver();
        }
        assertTrue(run.isFinishing());
        // the tab moves on to week 1 day 2
        assertEquals(1, gallery.getSelectedItemPosition());
        Intent summary = shadowOf(run).getNextStartedActivity();
        assertEquals(WorkoutSummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(0, summary.getIntExtra("EXTRA_WORKOUT_INDEX", -1));

        WorkoutSummaryActivity summaryScreen = Robolectric.buildActivity(WorkoutSummaryActivity.class, summary).setup().get();
        idle();
        screenshot(summaryScreen, "workout-summary");
        assertEquals("0.15", ((TextView) summaryScreen.findViewById(R.id.tv_total_distance)).getText().toString());
        summaryScreen.findViewById(R.id.action_log).performClick();

        // the log: week 1 day 1's first session file holds the completed run, timed from the service's
        // first tick (100 ms after the start) to the last skip, and its 150 m
        JSONObject log = new JSONObject(new String(Files.readAllBytes(
                app.getFileStreamPath("workout_000_c25k.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(3, log.getInt("Status"));
        assertEquals(endTime - startTime - 100, log.getInt("ExercisingTime"), CLOCK_STEP);
        assertEquals(endTime - startTime - 100, log.getInt("ElapsedTime"), CLOCK_STEP);
        assertEquals(149.9, log.getDouble("GpsDistance"), 0.5);

        // the progress screen reads week and day from the workout's name
        assertEquals("GoalCompleteActivity[Week 1 Day 1] WorkoutCompleteActivity", popupChain(summaryScreen));
    }

    @Test
    public void theTabListsThePlansWorkoutsWithTheProgressMade() throws Exception {
        // week 1 and week 2 day 1 are done, as the service saves a finished workout
        TrainingPlan plan = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan();
        for (int i = 0; i < 4; i++) {
            complete(plan.getWeek(i));
        }
        TabWorkoutActivity tab = Robolectric.buildActivity(TabWorkoutActivity.class,
                new Intent(app, TabWorkoutActivity.class)).setup().get();
        idle();
        screenshot(tab, "workout-tab-progress");
        // 27 workouts and the free run slide; the tab opens on the next one, week 2 day 2
        WorkoutGallery gallery = tab.findViewById(R.id.workout_gallery);
        assertEquals(28, gallery.getAdapter().getCount());
        assertEquals(4, gallery.getSelectedItemPosition());
        assertEquals(4, ((TrainingPlanProgressView) tab.findViewById(R.id.transparentProgressView)).getSelectedIndex());
        View slide = gallery.getSelectedView();
        assertEquals("Week 2 Day 2", text(slide, R.id.textViewWorkoutName));
        // 300 + 6 * (90 + 120) + 300 s = 1860 s
        assertEquals("31 min", text(slide, R.id.textViewWorkoutDuration));
        // the trainer's comment on it: the workouts' comments follow the three progress comments
        assertTrue(text(tab, R.id.textViewTrainerComments).startsWith("Week 2 Day 2: warm-up walk 5 min, jog 90 s, walk 2 min,"));
        // a workout done is offered again
        View done = gallery.getAdapter().getView(3, null, gallery);
        assertEquals("Completed", text(done, R.id.textViewWorkoutLabel));
        assertEquals("Repeat", text(done, R.id.textViewSlideButton));
    }

    @Test
    public void thePlansLastWorkoutEndsInTheProgrammeCompleteScreenOnce() throws Exception {
        TrainingPlan plan = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan();
        for (int i = 0; i < 27; i++) {
            complete(plan.getWeek(i));
        }
        // the popups the summary of week 9 day 3 opens (WorkoutPopupBaseActivity.start)
        Intent popups = new Intent(app, WorkoutPopupBaseActivity.class)
                .putExtra("EXTRA_WORKOUT_INDEX", 26).putExtra("EXTRA_IS_FREE_RUN", false);
        assertEquals("GoalCompleteActivity[programme] WorkoutCompleteActivity", popupChain(popups));
        // the programme screen is shown once; a repeat shows the workout's progress screen
        assertEquals("GoalCompleteActivity[Week 9 Day 3] WorkoutCompleteActivity", popupChain(popups));
    }

    @Test
    public void aPausedFreeRunWithoutGpsTakesItsDistanceByHandAndGoesThroughThePopups() throws Exception {
        TabWorkoutActivity tab = Robolectric.buildActivity(TabWorkoutActivity.class,
                new Intent(app, TabWorkoutActivity.class)).setup().get();
        idle();
        // the free run button selects the free run slide after the plan's 27 workouts
        tab.findViewById(R.id.imageViewFreeRunAdd).performClick();
        idle();
        WorkoutGallery gallery = tab.findViewById(R.id.workout_gallery);
        assertEquals(27, gallery.getSelectedItemPosition());
        gallery.getSelectedView().findViewById(R.id.textViewSlideButton).performClick();
        Intent started = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertTrue(started.getBooleanExtra("EXTRA_WORKOUT_FREERUN", false));

        WorkoutActivity run = Robolectric.buildActivity(WorkoutActivity.class, started).setup().get();
        startService();
        deliver();
        run.findViewById(R.id.buttonWorkoutStart).performClick();
        long startTime = SystemClock.elapsedRealtime();
        deliver();
        // 20 s running (the clock counts up from the first tick, 100 ms in: 19 s shown), 5 s
        // paused, 10 s running again (the clock goes on from 19 s: 29 s), then 2 s paused and
        // the free run is ended while paused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(19, ((TimerClock) run.findViewById(R.id.timerClock)).getTime());
        run.findViewById(R.id.btnFreeRunPause).performClick();
        long pauseTime = SystemClock.elapsedRealtime();
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        screenshot(run, "workout-free-run-paused");
        run.findViewById(R.id.btnFreeRunResume).performClick();
        long resumeTime = SystemClock.elapsedRealtime();
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(29, ((TimerClock) run.findViewById(R.id.timerClock)).getTime());
        run.findViewById(R.id.btnFreeRunPause).performClick();
        long secondPauseTime = SystemClock.elapsedRealtime();
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        run.findViewById(R.id.btnFreeRunEnd).performClick();
        long endTime = SystemClock.elapsedRealtime();
        deliver();
        assertTrue(run.isFinishing());

        // no GPS distance: the distance is entered by hand, 2.50 km
        Intent entry = shadowOf(run).getNextStartedActivity();
        assertEquals(DistanceEntryActivity.class.getName(), entry.getComponent().getClassName());
        DistanceEntryActivity entryScreen = Robolectric.buildActivity(DistanceEntryActivity.class, entry).setup().get();
        ((WheelView) entryScreen.findViewById(R.id.wheel1)).setCurrentItem(2);
        ((WheelView) entryScreen.findViewById(R.id.wheel2)).setCurrentItem(5);
        idle();
        screenshot(entryScreen, "workout-distance-entry");
        entryScreen.findViewById(R.id.btnSet).performClick();

        Intent summary = shadowOf(entryScreen).getNextStartedActivity();
        assertTrue(summary.getBooleanExtra("EXTRA_FREE_RUN", false));
        WorkoutSummaryActivity summaryScreen = Robolectric.buildActivity(WorkoutSummaryActivity.class, summary).setup().get();
        idle();
        assertEquals("2.50", ((TextView) summaryScreen.findViewById(R.id.tv_total_distance)).getText().toString());
        summaryScreen.findViewById(R.id.action_log).performClick();

        JSONObject log = new JSONObject(new String(Files.readAllBytes(
                app.getFileStreamPath("workout_000_freerun.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(3, log.getInt("Status"));
        assertEquals(2.5, log.getDouble("EnteredDistance"), 1e-9);
        // the clock starts on the service's first tick, 100 ms after the start; the pauses count
        // in the elapsed time only, in the run segment's time not at all
        assertEquals(pauseTime - startTime - 100 + secondPauseTime - resumeTime, log.getInt("ExercisingTime"), 2 * CLOCK_STEP);
        assertEquals(endTime - startTime - 100, log.getInt("ElapsedTime"), CLOCK_STEP);
        assertEquals(log.getInt("ExercisingTime"), log.getJSONObject("SegmentExerciseData").getJSONObject("3")
                .getDouble("SegmentExerciseDataTime"), 0.0);

        // the popups after a free run: no plan progress and no badge, only the workout complete screen
        assertEquals("WorkoutCompleteActivity", popupChain(summaryScreen));
    }

    @Test
    public void aRepeatAfterADeletedRunKeepsEachRunsOwnDistanceInTheLogAndOnTheServer() throws Exception {
        server = Robolectrics.startServer();
        Accounts.Account me = server.accounts().create("runner@example.org", "secret");
        Robolectrics.signIn(server, me);
        // week 1 day 1 twice without a GPS fix, the distances entered by hand, then synced
        runWeek1Day1ByHand(2, 4, 0);
        runWeek1Day1ByHand(3, 1, 5);
        upload();
        assertDistancesOnServer(me, "2400.0", "3150.0");

        // the first run is deleted from the log, here and on the server; the workout is run again
        deleteFromLog(0);
        runWeek1Day1ByHand(1, 8, 0);
        upload();
        Workout week1 = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getWeek(0);
        assertEquals(3.15, week1.findSessionById(1).getStats().getEnteredDistance(), 1e-9);
        assertEquals(1.8, week1.findSessionById(2).getStats().getEnteredDistance(), 1e-9);
        assertDistancesOnServer(me, "3150.0", "1800.0");

        // deleting the 3.15 km run takes that run off the server, not the other
        deleteFromLog(1);
        assertDistancesOnServer(me, "1800.0");
    }

    /** Runs week 1 day 1 to its end without a GPS fix and enters its distance on the wheels, then logs it. */
    private void runWeek1Day1ByHand(int whole, int tenths, int hundredths) throws Exception {
        WorkoutActivity run = Robolectric.buildActivity(WorkoutActivity.class,
                new Intent(app, WorkoutActivity.class).putExtra("EXTRA_WORKOUT_INDEX", 0)).setup().get();
        if (serviceController != null) {
            serviceController.destroy(); // the last run's service
        }
        startService();
        deliver();
        run.findViewById(R.id.buttonWorkoutStart).performClick();
        deliver();
        for (int i = 0; i < 40 && !run.isFinishing(); i++) {
            run.findViewById(R.id.imageButtonExerciseNext).performClick();
            deliver();
        }
        DistanceEntryActivity entry = Robolectric.buildActivity(DistanceEntryActivity.class,
                shadowOf(run).getNextStartedActivity()).setup().get();
        ((WheelView) entry.findViewById(R.id.wheel1)).setCurrentItem(whole);
        ((WheelView) entry.findViewById(R.id.wheel2)).setCurrentItem(tenths);
        ((WheelView) entry.findViewById(R.id.wheel3)).setCurrentItem(hundredths);
        entry.findViewById(R.id.btnSet).performClick();
        WorkoutSummaryActivity summary = Robolectric.buildActivity(WorkoutSummaryActivity.class,
                shadowOf(entry).getNextStartedActivity()).setup().get();
        idle();
        summary.findViewById(R.id.action_log).performClick();
        Thread.sleep(1100); // runs end in different seconds, as the server keeps them
    }

    /** The runs the cloud sync sends up, as it does on the next start. */
    private void upload() throws Exception {
        Field uploader = WorkoutUploader.class.getDeclaredField("instance");
        uploader.setAccessible(true);
        uploader.set(null, null); // it keeps the application it was made under; each test has its own
        Thread upload = new Thread(() -> WorkoutUploader.getInstance().startUpload());
        upload.start();
        Robolectrics.await(() -> upload.isAlive() ? null : true);
    }

    /** Deletes the run of the session from its details screen (the log list's intent), on the server too. */
    private void deleteFromLog(int session) {
        Intent intent = new Intent(app, LogDetailsActivity.class).putExtra("workout.index", 0)
                .putExtra("workout.run.index", session).putExtra("workout.is.free", false);
        LogDetailsActivity details = Robolectric.buildActivity(LogDetailsActivity.class, intent).setup().get();
        idle();
        details.findViewById(R.id.action_more).performClick();
        idle();
        details.findViewById(R.id.view_action_delete).performClick();
        // the delete answer stands on the negative button, in the confirmation and in the cloud question
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** The distances (m) of the account's runs on the server, by iteration, once the server has them so (or after ten seconds). */
    private void assertDistancesOnServer(Accounts.Account me, String... metres) {
        try {
            Robolectrics.await(() -> serverDistances(me).equals(List.of(metres)) ? true : null);
        } catch (AssertionError timedOut) {
            // the comparison below tells what the server holds
        }
        assertEquals(List.of(metres), serverDistances(me));
    }

    private List<String> serverDistances(Accounts.Account me) {
        List<Map<String, String>> runs = new ArrayList<>(server.workouts().runsOf(me));
        runs.sort(Comparator.comparingInt(run -> Integer.parseInt(run.get("iteration"))));
        List<String> distances = new ArrayList<>();
        for (Map<String, String> run : runs) {
            distances.add(run.get("distance"));
        }
        return distances;
    }

    @Test
    public void theNotificationBringsBackTheRunningWorkout() throws Exception {
        Intent intent = new Intent(app, WorkoutActivity.class).putExtra("EXTRA_WORKOUT_INDEX", 2);
        ActivityController<WorkoutActivity> first = Robolectric.buildActivity(WorkoutActivity.class, intent).setup();
        startService();
        deliver();
        first.get().findViewById(R.id.buttonWorkoutStart).performClick();
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30500));

        // the screen goes away while the run goes on: the service shows its notification
        first.pause().stop().destroy();
        deliver();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        WorkoutActivity run = Robolectric.buildActivity(WorkoutActivity.class, back).setup().get();
        deliver();
        // the service's resync brings back week 1 day 3 at 30 s: 270 s left of the 300 s warm-up walk
        assertEquals(View.VISIBLE, run.findViewById(R.id.viewWorkoutTimerLayout).getVisibility());
        assertEquals("Warm-up walk", ((TextView) run.findViewById(R.id.textViewExerciseLabel)).getText().toString());
        assertEquals(270, ((TimerClock) run.findViewById(R.id.timerClock)).getTime());
    }

    @Test
    public void quittingARunningWorkoutSavesItAsAborted() throws Exception {
        Intent intent = new Intent(app, WorkoutActivity.class).putExtra("EXTRA_WORKOUT_INDEX", 2);
        ActivityController<WorkoutActivity> controller = Robolectric.buildActivity(WorkoutActivity.class, intent).setup();
        WorkoutActivity run = controller.get();
        startService();
        deliver();
        run.findViewById(R.id.buttonWorkoutStart).performClick();
        long startTime = SystemClock.elapsedRealtime();
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // back asks first; yes aborts the run on the service, which closes the screen
        run.onBackPressed();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        long quitTime = SystemClock.elapsedRealtime();
        deliver();
        assertTrue(run.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(run).getResultCode());

        JSONObject log = new JSONObject(new String(Files.readAllBytes(
                app.getFileStreamPath("workout_002_c25k.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(2, log.getInt("Status"));
        assertEquals(quitTime - startTime - 100, log.getInt("ExercisingTime"), CLOCK_STEP);
    }

    @Test
    public void theTrainerChosenOnTheRunScreenCoachesTheRun() throws Exception {
        // the intent TabWorkoutActivity.startWorkout builds for week 1
        Intent intent = new Intent(app, WorkoutActivity.class).putExtra("EXTRA_WORKOUT_INDEX", 0);
        ActivityController<WorkoutActivity> controller = Robolectric.buildActivity(WorkoutActivity.class, intent).setup();
        WorkoutActivity run = controller.get();
        startService();
        deliver();
        TextView name = run.findViewById(R.id.textViewTrainerName);
        assertEquals("Coach", name.getText().toString());

        // the arrow steps on to the next unlocked trainer, and the service is told
        run.findViewById(R.id.imageViewTrainerArrowRight).performClick();
        idle();
        assertEquals("buddy", RunnerAndroidApplication.getInstance().getTrainer().getTrainerId());
        assertEquals("Buddy", name.getText().toString());
        assertTrue(trainerChangeSent());

        // the trainer's picture opens the trainer list, where Coach is picked again
        run.findViewById(R.id.imageViewSelectTrainer).performClick();
        Intent pick = shadowOf(run).getNextStartedActivity();
        assertEquals("selectTrainer", pick.getAction());
        TabSettingsActivity settings = Robolectric.buildActivity(TabSettingsActivity.class, pick).setup().get();
        idle();
        screenshot(settings, "workout-select-trainer");
        ListView list = settings.findViewById(R.id.listViewSelectTrainer);
        assertEquals(2, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertEquals("coach", PreferenceManager.getDefaultSharedPreferences(app).getString("settings_trainer", null));
        assertEquals("Coach", name.getText().toString());
        assertTrue(trainerChangeSent());

        // once the run screen is closed, a trainer picked in the settings is not sent through it
        controller.pause().stop().destroy();
        list.performItemClick(list.getChildAt(1), 1, 0);
        idle();
        assertEquals("buddy", PreferenceManager.getDefaultSharedPreferences(app).getString("settings_trainer", null));
        assertFalse(trainerChangeSent());
    }

    @Test
    public void pagingTheTrainerChooserOfTheWorkoutOptionsSelectsTheTrainer() throws Exception {
        // as WorkoutOptionsSettingsFragment.openTrainerSelector starts it
        SettingsSelectTrainerActivity chooser = Robolectric.buildActivity(SettingsSelectTrainerActivity.class,
                new Intent(app, SettingsSelectTrainerActivity.class)).setup().get();
        idle();
        screenshot(chooser, "workout-trainer-chooser");
        ViewPager pager = chooser.findViewById(R.id.view_pager_trainer);
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(1, false);
        idle();
        assertEquals("buddy", PreferenceManager.getDefaultSharedPreferences(app).getString("settings_trainer", null));
        assertEquals("buddy", RunnerAndroidApplication.getInstance().getTrainer().getTrainerId());
    }

    /** Marks the workout's first session done and saves it, as the service does at the end of a run. */
    private void complete(Workout workout) {
        WorkoutUserData data = workout.getSessionData(0);
        data.setStatus(3);
        data.stampCompletion();
        assertTrue(data.save(app));
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Whether the run screen told the service that the trainer changed, since last asked. */
    private boolean trainerChangeSent() {
        boolean sent = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            sent |= intent.hasExtra("EXTRA_TRAINER_CHANGED");
            service.onStartCommand(intent, 0, 1);
        }
        idle();
        return sent;
    }

    /** Plays the popups the logged summary opens; gives the screens they were, in order. */
    private String popupChain(WorkoutSummaryActivity summaryScreen) throws Exception {
        Intent popupIntent = shadowOf(summaryScreen).getNextStartedActivity();
        assertEquals(WorkoutPopupBaseActivity.class.getName(), popupIntent.getComponent().getClassName());
        return popupChain(popupIntent);
    }

    private String popupChain(Intent popupIntent) throws Exception {
        WorkoutPopupBaseActivity popups = Robolectric.buildActivity(WorkoutPopupBaseActivity.class, popupIntent).setup().get();
        StringBuilder chain = new StringBuilder();
        ShadowActivity.IntentForResult next;
        while (!popups.isFinishing() && (next = shadowOf(popups).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() == null) {
                continue; // a permission request
            }
            String screen = next.intent.getComponent().getClassName();
            chain.append(screen.substring(screen.lastIndexOf('.') + 1)).append(' ');
            if (WorkoutCompleteActivity.class.getName().equals(screen)) {
                WorkoutCompleteActivity complete = Robolectric.buildActivity(WorkoutCompleteActivity.class, next.intent).setup().get();
                screenshot(complete, "workout-complete");
                complete.findViewById(R.id.buttonComplete).performClick();
                assertTrue(complete.isFinishing());
            } else if (GoalCompleteActivity.class.getName().equals(screen)) {
                GoalCompleteActivity goal = Robolectric.buildActivity(GoalCompleteActivity.class, next.intent).setup().get();
                TextView week = goal.findViewById(R.id.tv_week);
                chain.insert(chain.length() - 1, week == null ? "[programme]"
                        : "[" + week.getText() + " Day " + ((TextView) goal.findViewById(R.id.tv_day)).getText() + "]");
                screenshot(goal, week == null ? "workout-goal-programme" : "workout-goal-complete");
                goal.findViewById(R.id.btn_close).performClick();
                assertTrue(goal.isFinishing());
            }
            shadowOf(popups).receiveResult(next.intent, Activity.RESULT_OK, null);
        }
        assertTrue(popups.isFinishing());
        return chain.toString().trim();
    }

    /** The service as startService creates it on the first intent. */
    private void startService() {
        serviceController = Robolectric.buildService(RunnerBackgroundService.class).create();
        service = serviceController.get();
        shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopService() {
        // its running flag is static: a service left running would be taken up by the next test
        if (serviceController != null) {
            serviceController.destroy();
        }
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private void fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-75.0);
        location.setAccuracy(10f);
        location.setSpeed(3f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** Hands the service the intents the screens started it with, then runs its answers. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
            idle();
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
