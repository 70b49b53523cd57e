/*
 * Runs WorkoutSyncService against a local test server with a real account signed in. logRuns saves
 * finished runs into the first week of the default plan, and startSync asks for the service
 * through startService. runServicesUntil plays the system's part: it hands every queued start
 * intent to one service controller while polling a condition. Progress is read from the
 * per-account WorkoutCloudData records and from the runs the server holds. Each test starts with
 * the listed singletons cleared and a new server and sign-in. It ends by closing any open prompt
 * and screen, then destroying the service and stopping the server; tests that open a screen answer
 * the restore prompt as a user would.
 */
package com.pelvivio.aps.runner.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.Robolectrics;
import com.pelvivio.aps.runner.model.sync.CloudRestoreManager;
import com.pelvivio.aps.runner.model.sync.WorkoutCloudData;
import com.pelvivio.aps.runner.model.sync.WorkoutUploader;
import com.pelvivio.aps.runner.ui.view.settings.SystemSettingsFragment;
import com.pelvivio.aps.runner.ui.view.settings.TabSettingsActivity;
import com.pelvivio.aps.runner.ui.view.workout.TabWorkoutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import app.data.Workout;
import app.data.WorkoutUserData;
import app.runner.db.LocalDataCleaner;
import app.runner.db.RunnerDatabaseHelper;
import standin.Accounts;
import standin.StandInServer;

/**
 * Workout sync as the app starts it: runs saved while offline go up when the network comes back,
 * and a fresh install gets them back from the server after the user agrees to the prompt; its
 * rules: a refused upload keeps the runs and is sent again, a restore keeps the device's copy of a
 * run the server also holds and downloads only what the device lacks.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutSyncServiceTest {

    private StandInServer server;
    private Accounts.Account account;
    private String token;
    /**
     * One instance receives every start command, so whatever it keeps between commands carries
     * over within a test.
     */
    private ServiceController<WorkoutSyncService> service;
    /** An open screen (a RunnerBaseActivity, which asks before a download). */
    private ActivityController<TabWorkoutActivity> screen;
    /**
     * Grows with every delivered command, as the system's start ids do.
     */
    private int startId;

    private static RunnerAndroidApplication app() {
        return (RunnerAndroidApplication) RuntimeEnvironment.getApplication();
    }

    @Before
    public void freshProcessSignedIn() throws Exception {
        // a new process: no singleton of an earlier test (their application, their database)
        for (Class<?> type : new Class<?>[]{RunnerDatabaseHelper.class, CloudRestoreManager.class, WorkoutUploader.class}) {
            // Each listed class must keep its singleton in a static field named "instance";
            // renaming that field makes setUp fail with NoSuchFieldException. Setting it to null
            // makes the next use build one against this test's application.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = Robolectrics.startServer();
        account = server.accounts().create("runner@example.com", "secret");
        // The token is kept so that a test can end this session on the server side.
        token = Robolectrics.signIn(server, account);
        // Only created; commands arrive through runServicesUntil.
        service = Robolectric.buildService(WorkoutSyncService.class).create();
    }

    @After
    public void stopServer() {
        if (screen != null) {
            // the user closes a prompt still open, then the screen
            AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
            if (open != null && open.isShowing()) {
                // Cancel, then idle, so the dialog's callbacks run before the screen is torn down.
                open.cancel();
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            screen.pause().stop().destroy(); // off the event bus
        }
        service.destroy();
        server.stop();
    }

    @Test
    public void runsSavedOfflineReachTheServerWhenTheNetworkComesBack() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored below.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // No active network means offline; networkChanged then lets the app's receiver see the
        // change.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        networkChanged();
        Workout week1 = logRuns(2);

        // the main screen starts a sync when it opens: offline, it waits for the network
        WorkoutSyncService.startSync(app(), 1);
        // Handles the queued start so the offline sync runs and, with no network, sends nothing.
        runServicesUntil(() -> RunnerAndroidApplication.isAppInForeground() ? true : null);
        assertTrue(server.workouts().runsOf(account).isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        networkChanged();
        // Bringing the network back starts the sync again; the wait ends when both records are
        // SYNCHRONIZED.
        runServicesUntil(() -> synced() == 2 ? true : null);

        List<Map<String, String>> runs = server.workouts().runsOf(account);
        assertEquals(2, runs.size());
        for (Map<String, String> run : runs) {
            // The server numbers sessions from 1, so iteration 1 is session 0.
            int session = Integer.parseInt(run.get("iteration")) - 1;
            assertEquals(week1.getName(), run.get("workoutName"));
            // Session 0 lasted 30 minutes: 30 * 60,000 = 1,800,000 ms.
            assertEquals(String.valueOf((session + 30) * 60_000), run.get("elapsedTime"));
            // the server's id of the run is kept with the local run
            assertEquals(run.get("guid"), week1.getSessionData(session).getGuid());
        }
    }

    @Test
    public void aFreshInstallGetsTheRunsBackFromTheServer() throws Exception {
        logRuns(2);
        WorkoutSyncService.startSync(app(), 3);
        runServicesUntil(() -> synced() == 2 ? true : null);
        // each run went up with its package (the run and its route), which the restore unpacks
        assertNotNull(server.workouts().runsOf(account).get(0).get("route"));

        // a fresh install: no run files, no sync records
        for (File file : app().getFilesDir().listFiles()) {
            file.delete();
        }
        LocalDataCleaner.deleteAll();
        // The plan is loaded again so the weeks in memory match the emptied files; next open index
        // 0 confirms no finished run is left.
        app().loadDefaultTrainingPlan();
        assertEquals(0, app().getDefaultTrainingPlan().getWeek(0).getNextOpenSessionIndex(true));

        // a screen is open when the check finds runs on the server: it asks, the user says yes
        screen = Robolectric.buildActivity(TabWorkoutActivity.class).setup();
        WorkoutSyncService.startSync(app(), 1);
        // Returns the dialog as soon as one has been shown.
        AlertDialog prompt = (AlertDialog) runServicesUntil(ShadowAlertDialog::getLatestAlertDialog);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The restore goes on through service starts; it is done when sessions 0 and 1 are
        // finished again (next open index 2).
        runServicesUntil(() -> app().getDefaultTrainingPlan().getWeek(0).getNextOpenSessionIndex(true) == 2 ? true : null);

        Workout week1 = app().getDefaultTrainingPlan().getWeek(0);
        for (int session = 0; session < 2; session++) {
            WorkoutUserData run = week1.getSessionData(session);
            assertEquals(3, run.getStatus());
            // 30 and 31 minutes show that each run came back with its own data.
            assertEquals((session + 30) * 60_000, run.getExercisingTime());
        }
        // the backup taken before the files were replaced is gone once the restore is through
        runServicesUntil(() -> synced() == 2 ? true : null);
        // one restore, one question: the prompt is not asked again
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Both restore preferences are back to their empty values.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("PREF_WORKOUT_RESTORE_BACKUP_ZIP", null));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app()).getInt("PREF_WORKOUT_RESTORE_PROGRESS", 0));
    }

    @Test
    public void aFailedUploadKeepsTheRunsAndIsTriedAgain() throws Exception {
        Workout week1 = logRuns(2);
        // The app still holds the old token, so its requests are refused.
        server.accounts().signOut(token); // the server no longer knows the session: it refuses

        WorkoutSyncService.startSync(app(), 3);
        // Both records end as FAILED while the server stays empty and the two local runs stay
        // finished.
        runServicesUntil(() -> count(WorkoutCloudData.Status.FAILED) == 2 ? true : null);
        assertTrue(server.workouts().runsOf(account).isEmpty());
        assertEquals(2, week1.getNextOpenSessionIndex(true));

        // signed in again: the next sync sends both
        Robolectrics.signIn(server, server.accounts().signIn("runner@example.com", "secret"));
        WorkoutSyncService.startSync(app(), 3);
        runServicesUntil(() -> synced() == 2 ? true : null);
        assertEquals(2, server.workouts().runsOf(account).size());
    }

    @Test
    public void aRestoreKeepsTheLocalCopyOfARunAndBringsBackTheMissingOne() {
        Workout week1 = logRuns(2);
        WorkoutSyncService.startSync(app(), 3);
        runServicesUntil(() -> synced() == 2 ? true : null);
        // after the upload: the first run gets a comment, the second is deleted on this device
        week1.getSessionData(0).setComments("felt great");
        assertTrue(week1.getSessionData(0).save(app()));
        // Run 2 is gone from the device but still on the server.
        assertTrue(week1.getSession(1).deleteSession(app()));

        screen = Robolectric.buildActivity(TabWorkoutActivity.class).setup();
        WorkoutSyncService.startSync(app(), 1);
        AlertDialog prompt = (AlertDialog) runServicesUntil(ShadowAlertDialog::getLatestAlertDialog);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runServicesUntil(() -> app().getDefaultTrainingPlan().getWeek(0).getNextOpenSessionIndex(true) == 2 ? true : null);

        week1 = app().getDefaultTrainingPlan().getWeek(0);
        // The comment survives, so the device's copy of run 1 was kept over the server's; run 2
        // came back with its 31 minutes.
        assertEquals("felt great", week1.getSessionData(0).getComments());
        assertEquals(31 * 60_000, week1.getSessionData(1).getExercisingTime());
    }

    @Test
    public void clearingTheDataWithItsCloudCopyDeletesTheRunsOnTheServer() {
        logRuns(2);
        WorkoutSyncService.startSync(app(), 3);
        runServicesUntil(() -> synced() == 2 ? true : null);

        // Settings, Clear, OK; signed in and online, it asks whether the cloud copy goes too: yes
        ActivityController<TabSettingsActivity> settings = Robolectric.buildActivity(TabSettingsActivity.class).setup();
        // The settings list is the ListView of the fragment in R.id.content.
        ListView rows = ((SystemSettingsFragment) settings.get().getSupportFragmentManager().findFragmentById(R.id.content)).getListView();
        int clear = 0;
        // The clear row is found by key rather than position; the loop assumes it exists, and past
        // the last row getItem would fail.
        while (!"settings_clear".equals(((Preference) rows.getAdapter().getItem(clear)).getKey())) {
            clear++;
        }
        // Builds the row view from the adapter and clicks it, as a tap would.
        rows.performItemClick(rows.getAdapter().getView(clear, null, rows), clear, clear);
        // Two prompts in turn: confirm the clear, then confirm deleting the cloud copy; idling
        // after each click lets the next prompt appear.
        for (int dialog = 0; dialog < 2; dialog++) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // The toast reports the two runs deleted on the server.
        Robolectrics.await(() -> "2 workouts have been deleted on cloud.".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertTrue(server.workouts().runsOf(account).isEmpty());
        settings.pause().stop().destroy();
    }

    /** Logs the first runs of week 1 of the plan as the run screen does, the n-th lasting 30+n minutes. */
    private static Workout logRuns(int count) {
        // Index 0 is the plan's first week.
        Workout week1 = app().getDefaultTrainingPlan().getWeek(0);
        for (int session = 0; session < count; session++) {
            sleep(session > 0 ? 1100 : 0); // runs end in different seconds, as the server keeps them
            // The next open session is taken each time, so runs fill sessions 0 and 1 in order.
            WorkoutUserData data = week1.getSessionData(week1.getNextOpenSessionIndex(true));
            data.setStatus(3);
            data.setExercisingTime((session + 30) * 60_000);
            data.stampCompletion();
            // Distances of 3 and 4 km.
            data.setEnteredDistance(3 + session);
            assertTrue(data.save(app()));
        }
        return week1;
    }

    /** The system's broadcast (its sender holds every permission, also the one the receiver asks for). */
    private static void networkChanged() {
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION), "permission.ALLOW_BROADCAST");
    }

    private int synced() {
        return count(WorkoutCloudData.Status.SYNCHRONIZED);
    }

    private int count(WorkoutCloudData.Status status) {
        int count = 0;
        // Records are loaded for this account's id as a string.
        for (WorkoutCloudData data : LocalDataCleaner.loadWorkoutCloudData(app(), String.valueOf(account.id))) {
            count += data.getStatus() == status ? 1 : 0;
        }
        return count;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interruption fails the test instead of letting it go on with a wrong timing.
            throw new AssertionError(e);
        }
    }

    /** Hands the sync service what the app starts, as the system would, until the condition holds. */
    private <T> T runServicesUntil(Callable<T> condition) {
        return Robolectrics.await(() -> {
            Intent started;
            // Every queued start is drained. Only those for WorkoutSyncService go to the shared
            // instance, with flags 0 and a growing start id; other services' intents are dropped.
            while ((started = shadowOf(app()).getNextStartedService()) != null) {
                if (started.getComponent() != null
                        && WorkoutSyncService.class.getName().equals(started.getComponent().getClassName())) {
                    service.get().onStartCommand(started, 0, ++startId);
                }
            }
            // null keeps await polling; any other value ends the wait and is returned.
            return condition.call();
        });
    }
}
