/*
 * Carries commands from the workout screens to RunnerBackgroundService as start intents with
 * extras. Service replies come back through a Messenger wrapping a static handler into
 * onServiceMessage, which forwards them to the attached activity. Most sends do nothing when no
 * activity is attached, when it has been collected, or after stopped is set. In the shown code,
 * stopped is set by every stop path and is never cleared once the bridge is built. There are three
 * end paths: stopAndFinish, stopWorkout, and stopService, which runs through finishAndSummarize
 * when the workout is completed.
 */
package com.pelvivio.aps.runner.ui.view.runworkout;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import app.data.Workout;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.service.RunnerBackgroundService;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.aps.runner.ui.view.workout.WorkoutSummaryActivity;
import com.flurry.android.FlurryAgent;

import util.ServiceLauncher;

import java.lang.ref.WeakReference;

/**
 * Bridge class to handle communication between workout activities and the service
 */
public class WorkoutServiceBridge {

    /**
     * Taken once at construction. It decides whether the week index is sent at start, whether the
     * free-run flag is sent, and whether the main activity is opened before finishing.
     */
    private boolean serviceRunning;
    private boolean fromNotification;
    private boolean freeRun;
    private boolean workoutStarted;
    private boolean workoutCompleted;
    private boolean gpsActive;
    private boolean stopped;

    /**
     * Weak, so the bridge does not keep a finished activity alive; attachActivity must run before
     * any command can be sent.
     */
    private WeakReference<RunWorkoutActivity> activityRef;

    /**
     * Static, so each new bridge replaces it for the whole process; the Messenger given to the
     * service wraps whichever handler was current.
     */
    private static RunWorkoutHandler handler;

    WorkoutServiceBridge(Intent launchIntent) {
        fromNotification = launchIntent.getBooleanExtra("START_FROM_NOTIFICATIN", false);
        if (RunnerBackgroundService.isServiceRunning()) {
            serviceRunning = true;
        } else {
            if (fromNotification && RunnerBackgroundService.isServiceRunning()) {
                serviceRunning = true;
            }
        }
        freeRun = launchIntent.getBooleanExtra("EXTRA_WORKOUT_FREERUN", false);
        handler = new RunWorkoutHandler(this);
        stopped = false;
        workoutStarted = false;
        workoutCompleted = false;
        gpsActive = false;
    }

    /**
     * Unlike the other senders this skips the stopped check, so it still starts the service after
     * a stop.
     */
    private void sendResyncCommand() {
        if (activityRef != null && activityRef.get() != null) {
            Intent intent = new Intent(activityRef.get(), RunnerBackgroundService.class);
            intent.putExtra("EXTRA_ACTIVITY_RESYNC", false);
            ServiceLauncher.start(intent, activityRef.get());
        }
    }

    private void startServiceWithState() {
        if (activityRef != null && activityRef.get() != null) {
            Intent serviceIntent = new Intent(activityRef.get(), RunnerBackgroundService.class);

            // The week index is included only on a fresh start, so a service that is already
            // running keeps its own workout.
            if (!this.serviceRunning) {
                serviceIntent.putExtra("EXTRA_WORKOUT_INDEX",
                        activityRef.get().getWorkout().getResult().getWorkout().getWeekNumber());
            }

            serviceIntent.putExtra("EXTRA_SHOW_NOTIFICATIONS", false);
            // Gives the service a reply channel into this bridge's handler.
            serviceIntent.putExtra("EXTRA_MESSENGER", new Messenger(handler));

            ServiceLauncher.start(serviceIntent, activityRef.get());

            // The start intent is sent before the vibration and halfway-cue commands that follow.
            // If the preferences are unset, vibration is off and the halfway cue is on.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityRef.get());

            // 1 enables, 2 disables
            int vibrate;
            if (prefs.getBoolean("settings_vibration", false)) {
                vibrate = 1;
            } else {
                vibrate = 2;
            }

            sendVibrationCommand(vibrate);

            int halfwayCue;
            if (prefs.getBoolean("settings_halfway_cue", true)) {
                halfwayCue = 1;
            } else {
                halfwayCue = 2;
            }

            sendHalfwayCueCommand(halfwayCue);
        }
    }

    void onServiceMessage(Message incomingMessage) {
        // The started and completed flags are recorded before forwarding, so the activity sees the
        // new values while it handles the same message.
        switch (incomingMessage.arg1) {
            case RunnerBackgroundService.MESSAGE_TYPE_WORKOUT_STARTED:
                this.workoutStarted = true;
                break;
            case RunnerBackgroundService.MESSAGE_TYPE_WORKOUT_COMPLETED:
                this.workoutCompleted = true;
                break;
        }

        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().handleMessage(incomingMessage);
        }
    }

    public void startService(RunWorkoutActivity ctx) {
        // The GPS command goes first and has its own checks, and the start intent below uses the
        // ctx given here instead of the attached activity.
        sendGpsCommand(5);
        if (!this.stopped) {
            Intent serviceIntent = new Intent(ctx, RunnerBackgroundService.class);
            serviceIntent.putExtra("EXTRA_SHOW_NOTIFICATIONS", false);
            ServiceLauncher.start(serviceIntent, ctx);
        }
    }

    void attachActivity(RunWorkoutActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    boolean isWorkoutCompleted() {
        return this.workoutCompleted;
    }

    boolean wasServiceRunning() {
        return this.serviceRunning;
    }

    boolean isWorkoutStarted() {
        return this.workoutStarted;
    }

    public void sendTrainerChanged() {
        if (activityRef != null && activityRef.get() != null && !this.stopped) {
            Intent serviceIntent = new Intent(activityRef.get(), RunnerBackgroundService.class);
            serviceIntent.putExtra("EXTRA_TRAINER_CHANGED", Boolean.TRUE);
            ServiceLauncher.start(serviceIntent, activityRef.get());
        }
    }

    /**
     * stopped is set first so any send made while finishing is dropped. The workout is still read
     * from the activity after finish(), and a summary opens only when one is asked for and the
     * workout is not null.
     */
    private void finishAndSummarize(boolean showSummary) {
        this.stopped = true;

        if (activityRef != null && activityRef.get() != null) {
            Intent stopService = new Intent(activityRef.get(), RunnerBackgroundService.class);
            activityRef.get().stopService(stopService);
            RunnerBackgroundService.clearServiceRunning();

            RunnerAndroidApplication.getInstance().notifyWorkoutChanged();
            activityRef.get().finish();

            // Reads the workout through getWorkout().getResult() on the activity.
            Workout running = activityRef.get().getWorkout().getResult().getWorkout();

            if (showSummary && running != null) {
                WorkoutSummaryActivity.start(activityRef.get(), running.getWeekNumber(), freeRun);
            }
        }
    }

    void sendVibrationCommand(int vibrationCommand) {
        if (activityRef != null && activityRef.get() != null && !this.stopped) {
            Intent serviceIntent = new Intent(activityRef.get(), RunnerBackgroundService.class);
            serviceIntent.putExtra("EXTRA_VIBRATION_COMMAND", vibrationCommand);
            ServiceLauncher.start(serviceIntent, activityRef.get());
        }
    }

    public void sendWorkoutCommand(int command) {
        if (activityRef != null && activityRef.get() != null && !this.stopped) {
            Intent serviceIntent = new Intent(activityRef.get(), RunnerBackgroundService.class);
            serviceIntent.putExtra("EXTRA_WORKOUT_COMMAND", command);
            ServiceLauncher.start(serviceIntent, activityRef.get());
        }
    }

    void setGpsActive(boolean active) {
        if (this.gpsActive != active) {
            this.gpsActive = active;
        }
    }

    /**
     * Since workoutCompleted is now true, stopService takes the finishAndSummarize(true) path.
     */
    void completeWorkout(AppCompatActivity activity) {
        this.workoutCompleted = true;
        stopService(activity);
    }

    /**
     * Stops the service and any voice cue, and returns RESULT_OK; it mirrors the finish path in
     * BaseRunWorkoutScene.onWorkoutFinished.
     */
    public void stopAndFinish() {
        this.stopped = true;
        if (activityRef != null && activityRef.get() != null) {
            Intent stopService = new Intent(activityRef.get(), RunnerBackgroundService.class);
            activityRef.get().stopService(stopService);
            RunnerBackgroundService.clearServiceRunning();
            RunnerAndroidApplication.getInstance().getVolumeController().stop();

            Intent result = new Intent();
            activityRef.get().setResult(AppCompatActivity.RESULT_OK, result);

            if (!this.serviceRunning) {
                activityRef.get().finish();
            } else {
                Intent main = new Intent(activityRef.get(), RunnerAndroidMainActivity.class);
                activityRef.get().startActivity(main);
                activityRef.get().finish();
            }
        }
    }

    /**
     * Stops the service without finishing the activity or opening the summary, for callers that
     * decide themselves what follows; a completed workout is announced to the app's observers.
     */
    void stopWorkout(AppCompatActivity activity) {
        this.stopped = true;
        activity.stopService(new Intent(activity, RunnerBackgroundService.class));
        RunnerBackgroundService.clearServiceRunning();
        if (this.workoutCompleted) {
            RunnerAndroidApplication.getInstance().notifyWorkoutChanged();
        }
    }

    void updatePlayerForGps() {
        // Sends 1 while GPS is active and 2 otherwise.
        sendPlayerCommand(this.gpsActive ? 1 : 2);
    }

    void sendFreeRunCommand(boolean status) {
        if (activityRef != null && activityRef.get() != null && !this.stopped) {
            Intent serviceIntent = new Intent(activityRef.get(), RunnerBackgroundService.class);
            serviceIntent.putExtra("EXTRA_FREE_RUN_COMMAND", status);
            ServiceLauncher.start(serviceIntent, activityRef.get());
        }
    }

    /**
     * When the service was not running, the free-run flag is sent before the start and resync
     * intents so it arrives first.
     */
    void finishWorkout() {
        if (!this.serviceRunning) {
            sendFreeRunCommand(this.freeRun);
        }
        startServiceWithState();
        sendResyncCommand();
    }

    void sendHalfwayCueCommand(int command) {
        if (activityRef != null && activityRef.get() != null && !this.stopped) {
            Intent serviceIntent = new Intent(activityRef.get(), RunnerBackgroundService.class);
            serviceIntent.putExtra("EXTRA_HALFWAY_CUE_COMMAND", command);
            ServiceLauncher.start(serviceIntent, activityRef.get());
        }
    }

    void sendPlayerCommand(int playerCommand) {
        if (activityRef != null && activityRef.get() != null && !this.stopped) {
            // Logs an analytics event on every call that passes the checks, whatever the command.
            FlurryAgent.logEvent("MUSIC_PLAY");
            Intent serviceIntent = new Intent(activityRef.get(), RunnerBackgroundService.class);
            serviceIntent.putExtra("EXTRA_PLAYER_COMMAND", playerCommand);
            ServiceLauncher.start(serviceIntent, activityRef.get());
        }
    }

    void showNotifications(RunWorkoutActivity ctx) {
        // Does nothing for a null or finishing activity, or after a stop.
        if (ctx == null) {
            return;
        }

        if (!ctx.isFinishing()) {
            if (!this.stopped) {
                Intent serviceIntent = new Intent(ctx, RunnerBackgroundService.class);
                serviceIntent.putExtra("EXTRA_SHOW_NOTIFICATIONS", true);
                ServiceLauncher.start(serviceIntent, ctx);
            }
        }
    }

    void stopService(AppCompatActivity activity) {
        // A completed workout gets the full finish, with the activity finished and the summary
        // opened; otherwise only the service is stopped and the activity stays open.
        if (this.workoutCompleted) {
            finishAndSummarize(true);
        } else {
            this.stopped = true;
            activity.stopService(new Intent(activity, RunnerBackgroundService.class));
            RunnerBackgroundService.clearServiceRunning();
        }
    }

    /**
     * Same as the one-argument form, but it also carries a long parameter and logs no analytics
     * event.
     */
    public void sendPlayerCommand(int playerCommand, long playerLongParam) {
        if (activityRef != null && activityRef.get() != null && !this.stopped) {
            Intent serviceIntent = new Intent(activityRef.get(), RunnerBackgroundService.class);
            serviceIntent.putExtra("EXTRA_PLAYER_COMMAND", playerCommand);
            serviceIntent.putExtra("EXTRA_PLAYER_LONG_PARAM", playerLongParam);
            ServiceLauncher.start(serviceIntent, activityRef.get());
        }
    }

    void sendGpsCommand(int command) {
        if (activityRef != null && activityRef.get() != null && !this.stopped) {
            Intent serviceIntent = new Intent(activityRef.get(), RunnerBackgroundService.class);
            serviceIntent.putExtra("EXTRA_GPS_COMMAND", command);
            ServiceLauncher.start(serviceIntent, activityRef.get());
        }
    }
}
