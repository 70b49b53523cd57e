/*
 * Queues workout sync jobs and runs them one at a time on ExtendedIntentService's worker thread.
 * triggerSync puts the command number into a start intent, onHandleIntent2 reads it back, and
 * performSync runs it only when the allowed flag is set, the network is available and
 * RunnerAndroidApplication holds a session. performSync also records the network result in the
 * app's no-network flag. Checks and downloads go to SyncManager with callbacks built on this
 * service, uploads go to UploadManager, and cancelSync calls cancel on both managers.
 */
package com.pelvivio.aps.runner.sync;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.android.volley.toolbox.ab_2;

import org.json.JSONObject;

public class WorkoutSyncService extends ExtendedIntentService {
    private static final String TAG = "WorkoutSyncService";
    private static volatile ab_2<JSONObject> pendingRequest = null;
    /**
     * Read before every job; while it is false, each queued job returns before the network flag is
     * touched.
     */
    private static volatile boolean allowed = true;
    private static volatile boolean cancelled;

    // Commend values: 1 = check remote, 2 = download remote, 3 = upload
    public static void triggerSync(Context context, int commend) {
        Log.d(TAG, "triggerSync");
        // Any other value is logged and no service start is requested.
        if (commend == 1 || commend == 2 || commend == 3) {
            Intent intent = new Intent("android.intent.action.SYNC", null, context, WorkoutSyncService.class);
            intent.putExtra("EXTRA_COMMEND", commend);
            context.startService(intent);
        } else {
            Log.d(TAG, "No commend find for commend " + commend);
        }

    }

    /**
     * Static and independent of the queue: intents already queued still run later and go through
     * their own checks.
     */
    public static void cancelSync() {
        Log.d(TAG, "cancelSync");
        cancelled = true;
        SyncManager.getInstance().cancel();
        UploadManager.getInstance().cancel();
    }

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    public WorkoutSyncService() {
        super("WorkoutSyncService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    protected void onHandleIntent2(Intent intent) {
        Log.d(TAG, "onHandleIntent(intent=" + intent.toString() + ") started");
        // A missing extra reads as 0, which passes the checks in performSync but matches no case.
        int commend = intent.getIntExtra("EXTRA_COMMEND", 0);
        PowerManager.WakeLock wakeLock = null;
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            performSync(commend);
        } catch (Exception e) {
            // Any exception is logged and ends the job early, skipping the completion log; the
            // finally block still runs.
            Log.e(TAG, "onHandleIntent crashed", e);
            return;
        } finally {
            if (wakeLock != null && wakeLock.isHeld()) {
                // wakeLock.release() will throw if wakeLock is not held
                wakeLock.release();
            }
        }
        Log.d(TAG, "onHandleIntent complete");
    }

    private void performSync(int commend) {
        if (!allowed) {
            Log.w(TAG, "onPerformSync can't start: not allowed at this moment");
            return;
        }

        if (!RunnerAndroidApplication.isNetworkAvailable()) {
            Log.w(TAG, "onPerformSync can't start: no network");
            RunnerAndroidApplication.setNoNetwork(true);
            return;
        } else
            RunnerAndroidApplication.setNoNetwork(false);

        // Checked after the network test, so the no-network flag is updated even when there is no
        // session.
        if (RunnerAndroidApplication.getSession() == null) {
            Log.w(TAG, "onPerformSync can't start: no valid session");
            return;
        }

        switch (commend) {
            case 1:
                performCheck();
                break;
            case 2:
                performDownload();
                break;
            case 3:
                performUpload();
                break;
        }
        Log.d(TAG, "onPerformSync end");
    }

    private void performCheck() {
        Log.d(TAG, "performCheck");
        SyncManager.getInstance().checkRemote(new CheckCallback(this));
    }

    private void performDownload() {
        Log.d(TAG, "performDownload");
        SyncManager.getInstance().downloadRemote(new DownloadCallback(this));
    }

    private void performUpload() {
        Log.d(TAG, "performUpload");
        UploadManager.getInstance().upload();
    }
}
