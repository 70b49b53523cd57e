/*
 * Runs workout cloud-sync commands one intent at a time on the base class's single worker thread.
 * startSync accepts only codes 1 (check), 2 (download) and 3 (upload) and queues them as intents.
 * onHandleIntent reads the code, and performSync checks the sync flag, the network and the
 * session, in that order, before dispatching. The commands chain through callbacks: a failed check
 * queues an upload, a successful check posts an event, and a finished download queues an upload
 * and calls Initializer's startSync.
 */
package com.pelvivio.aps.runner.service;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.SyncRequestedEvent;
import com.pelvivio.aps.runner.model.sync.CloudRestoreManager;
import com.pelvivio.aps.runner.model.sync.WorkoutUploader;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import badges.Initializer;

/**
 * This class provides functionality for import/export workouts to/from Cloud API.
 */
public class WorkoutSyncService extends ExtendedIntentService {

    /**
     * When false, performSync drops every command; it is volatile because the worker thread reads
     * it while other threads may write it.
     */
    private static volatile boolean syncAllowed = true;

    public WorkoutSyncService() {
        super("WorkoutSyncService");
    }

    /**
     * Start sync process
     *
     * @param context     context to start service
     * @param commendCode command to perform: 1 checks workouts, 2 downloads missing workouts,
     *                    3 uploads workouts
     */
    public static void startSync(Context context, int commendCode) {

        // Codes outside 1 to 3 return before any intent is built, so an unknown command never
        // starts the service.
        switch (commendCode) {
            case 1:
            case 2:
            case 3:
                break;
            default:
                return;
        }

        // The explicit class targets this service; the action string only labels the intent.
        Intent syncIntent = new Intent("android.intent.action.SYNC", null, context, WorkoutSyncService.class);

        syncIntent.putExtra("EXTRA_COMMEND", commendCode);

        context.startService(syncIntent);
    }

    private void checkWorkout() {

        CloudRestoreManager.getInstance().startDataCheck(new CloudRestoreManager.RestoreCallback() {
            @Override
            public void onRestoreStatus(boolean success) {

                if (success) {
                    // the screens ask the user to download what the server has (RunnerBaseActivity)
                    SyncRequestedEvent.post();
                } else {

                    // When the check does not succeed, an upload (command 3) is queued right away
                    // through a new start request.
                    WorkoutSyncService.startSync(RunnerAndroidApplication.getInstance(), 3);
                }
            }

            @Override
            public void onError(String message) {

                // A check error is only reported to Flurry analytics, with app and user details;
                // no retry is queued.
                Map<String, String> flurryParams = new HashMap<>();

                flurryParams.put("ERROR_SYNC_PARAM_ACTION", "Check workout");
                flurryParams.put("ERROR_FEED_PARAM_MESSAGE", message);
                flurryParams.put("ERROR_SYNC_PARAM_DEVICE_INFO", RunnerAndroidApplication.getAppInfo());
                flurryParams.put("ERROR_SYNC_PARAM_USER_INFO", RunnerAndroidApplication.getUserInfo());

                FlurryAgent.logEvent("ERROR_SYNC", flurryParams);

            }

        });


    }


    private void onSyncFinished() {
        // Download missing workouts
        CloudRestoreManager.getInstance().startDownload(new CloudRestoreManager.DownloadCallback() {
            @Override
            public void onDownloadFinished() {

                //Save all new workouts to cloud..
                WorkoutSyncService.startSync(RunnerAndroidApplication.getInstance(), 3);

                // Runs after the upload is queued; it does not wait for the upload to finish.
                new Initializer().startSync();
            }

        });
    }

    private void syncWorkouts() {
        WorkoutUploader.getInstance().startUpload();
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Static so it can be called without a service instance; it cancels the download and the
     * upload managers in that order.
     */
    public static void cancelSync() {
        CloudRestoreManager.getInstance().cancelDownload();
        WorkoutUploader.getInstance().cancel();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent does nothing, and the base handler still stops this start id.
        if (intent == null)
            return;

        // A missing extra gives 0, which matches no case in performSync, although its gating
        // checks still run.
        int commendCode = intent.getIntExtra("EXTRA_COMMEND", 0);


        PowerManager.WakeLock wl = null;

        try {

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WorkoutSyncService");

            performSync(commendCode);

        } catch (Exception ex) {

            // Exceptions are logged and swallowed, so the base handler still reaches stopSelf for
            // this start id.
            Log.e("WorkoutSyncService", "onHandleIntent crashed", ex);
        } finally {
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
    }

    private void performSync(int commendCode) {

        if (!syncAllowed) {
            Log.w("WorkoutSyncService", "onPerformSync can't start: not allowed at this moment");
            return;
        }

        // With no network the app is marked as in the foreground. With a network it is marked as
        // not in the foreground, even if the session check below then fails.
        if (!RunnerAndroidApplication.isNetworkConnected()) {
            Log.w("WorkoutSyncService", "onPerformSync can't start: no network");
            RunnerAndroidApplication.setAppInForeground(true);
            return;
        }

        RunnerAndroidApplication.setAppInForeground(false);

        if (RunnerAndroidApplication.getPassportSession() == null) {
            Log.w("WorkoutSyncService", "onPerformSync can't start: no valid session");
            return;
        }

        // Any other code, such as 0, falls through without doing anything.
        switch (commendCode) {
            case 1:
                checkWorkout();
                break;
            case 2:
                onSyncFinished();
                break;
            case 3:
                syncWorkouts();
                break;
        }
    }
}
