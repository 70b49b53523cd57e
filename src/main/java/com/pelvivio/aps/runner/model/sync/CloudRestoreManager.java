/*
 * Restores a user's workouts from the server into the app's private files, and separately checks
 * whether the server holds workouts that are missing locally. Both paths ask WorkoutDispatcher for
 * the server list and merge it, per training plan and week, with the locally completed sessions. A
 * restore first backs up local data to a zip. It then copies local session files and downloads
 * server workouts into .tmp files, deletes the old .json and .dat files, and renames the temp
 * files to their final numbered names. The stage (1 while downloading, 2 while renaming) and the
 * zip path are committed to shared preferences, so resumeInterruptedRestore can undo a run cut
 * short; errors after renaming starts roll back from the zip.
 */
package com.pelvivio.aps.runner.model.sync;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.exception.RunnerException;
import com.pelvivio.aps.runner.model.data.CloudWorkout;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.model.dispatchers.WorkoutDispatcher;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.flurry.android.FlurryAgent;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.content.CloudWorkoutFileHelper;
import app.data.BackupManager;
import app.data.TrainingPlan;
import app.data.TrainingPlanRegistry;
import app.data.Workout;
import app.data.WorkoutSession;
import app.network.BinaryRouteDataRequest;
import app.network.RouteDataResult;
import app.runner.db.LocalDataCleaner;

public class CloudRestoreManager
{
    private static final String TAG = "a";

    // the callback that would be notified when sync data from server has finished
    private DownloadCallback downloadCallback;

    /**
     * Preference key holding the last sync or check time in epoch milliseconds; it holds 0 when a
     * null date is stored.
     */
    private static final String PREF_SYNC_DATE = "PREF_SYNC_DATE";

    /**
     * Persisted restore stage: 0 idle, 1 downloading into temp files, 2 deleting and renaming data
     * files; resumeInterruptedRestore reads it back after a restart.
     */
    private static final String PREF_WORKOUT_RESTORE_PROGRESS	= "PREF_WORKOUT_RESTORE_PROGRESS";
    /**
     * Persisted absolute path of the backup zip made at the start of a restore; set back to null
     * when the run ends.
     */
    private static final String PREF_WORKOUT_RESTORE_BACKUP_ZIP = "PREF_WORKOUT_RESTORE_BACKUP_ZIP";

    private static CloudRestoreManager instance;
    /**
     * Created once by startDownload and reused for every later restore; its per-run fields are
     * reset at the start of each run in onReceivedRestoreWorkout.
     */
    private WorkoutRestoreTask restoreTask;
    private Application application = RunnerAndroidApplication.getInstance();
    /**
     * Maps a plan's unique id, the value CloudWorkout.getTrainingPlan carries, to the plan name
     * embedded in workout and route file names; filled once in getInstance.
     */
    private static HashMap<Integer, String> trainingPlanNames;

    /**
     * Returns the zip path saved by setBackupZipPath, or null if none is stored.
     */
    private static String getBackupZipPath()
    {
        return PreferenceManager.getDefaultSharedPreferences(RunnerAndroidApplication.getInstance())
                .getString(PREF_WORKOUT_RESTORE_BACKUP_ZIP, null);
    }

    public static CloudRestoreManager getInstance()
    {
        if (instance == null)
        {
            instance = new CloudRestoreManager();
            trainingPlanNames = new HashMap();
            // The two resource arrays are paired by position, so the i-th unique id gets the i-th
            // name and both must list the plans in the same order.
            int[] uniqueIds = instance.application.getResources().getIntArray(R.array.training_plans_unique_id);
            String[] names = instance.application.getResources().getStringArray(R.array.training_plans_id);
            for (int i = 0; i < uniqueIds.length; i++)
            {
                trainingPlanNames.put(uniqueIds[i], names[i]);
            }
        }
        return instance;
    }

    // Receives the result of a check whether the server holds workouts that are missing locally.
    public interface RestoreCallback
    {
        public void onError(String errorMessage);

        public void onRestoreStatus(boolean status);
    }

    // Notified when a restore run has ended.
    public interface DownloadCallback
    {
        public void onDownloadFinished();
    }

    /**
     * Reads the persisted restore stage; 0 when it was never written.
     */
    private static int getRestoreProgress()
    {
        return PreferenceManager.getDefaultSharedPreferences(RunnerAndroidApplication.getInstance())
                .getInt(PREF_WORKOUT_RESTORE_PROGRESS, 0);
    }

    private CloudRestoreManager()
    {
    }

    /**
     * Starts a full restore, or returns without ever calling the callback when there is no
     * session. The callback goes into the shared field that resetState reads, so it is notified
     * when the run ends by success, error, cancel or an empty server list.
     */
    public void startDownload(DownloadCallback callback)
    {
        if (null == RunnerAndroidApplication.getPassportSession())
        {
            Log.w(TAG, "startDownload can't start: no valid session");
            return;
        }

        downloadCallback = callback;
        // A run already in flight is not restarted; the new callback is told at once, and because
        // it also replaced downloadCallback it is told again when the running task resets.
        if (null != restoreTask && restoreTask.running)
        {
            downloadCallback.onDownloadFinished();
            return;
        }

        if (restoreTask == null)
        {
            restoreTask = new WorkoutRestoreTask(application, RunnerAndroidApplication.getInstance().getRequestQueue());
        }

        // The dispatcher fetches the server list and reports back through the task's
        // WorkoutRestoreListener methods.
        WorkoutDispatcher.getInstance().restoreWorkouts(restoreTask);
    }

    /**
     * Has no effect once the task has begun deleting and renaming files, since cancel checks
     * canCancel.
     */
    public void cancelDownload()
    {
        if (restoreTask != null)
        {
            restoreTask.cancel();
        }
    }

    /**
     * Reports through the callback whether a restore is worth running: true when any server
     * workout has no local counterpart, false otherwise. A null callback or a missing session
     * returns without any call. It writes nothing except the last sync date, and only when it
     * finds nothing new.
     */
    public void startDataCheck(final RestoreCallback callback)
    {
        if (callback == null)
        {
            return;
        }

        if (null == RunnerAndroidApplication.getPassportSession())
        {
            Log.w(TAG, "startDataCheck can't start: no valid session");
            return;
        }

        WorkoutDispatcher.WorkoutRestoreListener listener = new WorkoutDispatcher.WorkoutRestoreListener()
        {
            @Override
            public void onReceivedRestoreWorkout(List<CloudWorkout> wlist)
            {
                // An empty server list means nothing to restore, so it counts as an up-to-date
                // sync.
                if (wlist == null || wlist.size() == 0)
                {
                    setLastSyncDate(application, new Date());
                    callback.onRestoreStatus(false);
                    return;
                }

                // sort workouts by completion date
                Collections.sort(wlist);

                new WorkoutTimeComparator();
                TrainingPlanRegistry registry = TrainingPlanRegistry.getInstance();

                // Walks every plan and week; server workouts for that week are moved out of wlist
                // into pendingWorkouts, so anything still in wlist afterwards matches no known
                // plan or week.
                for (int i = 0; i < registry.getPlanCount(); i++)
                {
                    TrainingPlan plan = registry.getPlan(application, i);
                    for (int j = 0; j < plan.getWeekCount(); j++)
                    {
                        Workout workout = plan.getWeek(j);
                        ArrayList<CloudWorkout> pendingWorkouts = new ArrayList<>();
                        for (CloudWorkout w : wlist)
                        {
                            // Matches on plan unique id and week number only, so all iterations of
                            // that week are gathered together.
                            if (w.getTrainingPlan() == plan.getUniqueId() && w.getWorkoutIndex() == workout.getWeekNumber())
                            {
                                pendingWorkouts.add(w);
                            }
                        }
                        wlist.removeAll(pendingWorkouts);
                        for (WorkoutSession session : workout.getSessions())
                        {
                            // Only the leading run of sessions with status 3 is considered; the
                            // first session with another status ends the scan for this week.
                            if (session.getStats().getStatus() != 3)
                            {
                                break;
                            }

                            // check if there is server copy
                            CloudWorkout temp = null;
                            for (CloudWorkout w : pendingWorkouts)
                            {
                                // && binds tighter than ||, so this is a date match OR a guid
                                // match. Dates are compared in whole seconds, so 12:00:00.400 and
                                // 12:00:00.900 match. The session's completion date is read
                                // whenever the server copy has a date, so such a session must
                                // carry one.
                                if (w.getCompletionDate() != null
                                        && w.getCompletionDate().getTime() / 1000L == session.getStats().getDateOfCompletion().getTime() / 1000L
                                        || !TextUtils.isEmpty(w.getGuid())
                                        && w.getGuid().equals(session.getStats().getGuid()))
                                {
                                    temp = w;
                                    break;
                                }
                            }

                            if (temp != null)
                            {
                                // Each local session cancels at most one server copy.
                                pendingWorkouts.remove(temp);
                            }
                        }

                        for (int k = 0; k < pendingWorkouts.size(); k++)
                        {
                            // Reports true at the first unmatched server copy whose user id is not
                            // "TEMP", and the check stops there.
                            if (!"TEMP".equals(pendingWorkouts.get(k).getUserId()))
                            {
                                callback.onRestoreStatus(true);
                                return;
                            }
                        }
                    }
                }

                // Leftover workouts matched no plan or week on this device, so they are also
                // treated as new data.
                if (wlist.size() > 0)
                {
                    callback.onRestoreStatus(true);
                    wlist.clear();
                    return;
                }

                setLastSyncDate(application, new Date());
                callback.onRestoreStatus(false);
            }

            @Override
            public void onRestoreFailed(RunnerException reason)
            {
                // Only the detailed message is forwarded, not the exception itself.
                callback.onError(reason.getSystemDetailedMessage());
            }

            @Override
            public void onReceivedRestoreWorkoutBuffer(RouteDataResult buffer, CloudWorkout w)
            {
            }

            @Override
            public void onStartRestore()
            {
            }
        };

        // Uses the same dispatcher call as a restore, but this listener requests no route data and
        // ignores buffer callbacks.
        WorkoutDispatcher.getInstance().restoreWorkouts(listener);
    }

    /**
     * Carries one restore run: it turns the server list into file entries, downloads each server
     * workout into temp files and, when the last one arrives, swaps them in for the old data
     * files. Its per-run fields are reset in onReceivedRestoreWorkout because the same task is
     * reused.
     */
    private class WorkoutRestoreTask implements WorkoutDispatcher.WorkoutRestoreListener
    {
        /**
         * True from backup creation until resetState; handleError cleans up or rolls back only
         * while it is set.
         */
        private boolean running = false;
        /**
         * Server workouts still waiting for their route data; finishDownload runs when it reaches
         * zero.
         */
        private int pendingCount = 0;
        /**
         * Counts every buffer callback, including ones ignored after a cancel, and is reported as
         * the count in the success event.
         */
        private int receivedCount = 0;
        /**
         * Set in createBackupZip; rollback imports this file and resetState deletes it.
         */
        private String backupZipPath = null;
        /**
         * Set by cancel so that late list or buffer callbacks from the cancelled run are ignored;
         * cleared by onStartRestore and when a new run begins.
         */
        private boolean cancelled = false;
        /**
         * Turned false once finishDownload starts deleting data files. From then on cancel is
         * refused, and errors restore the backup instead of only dropping temp files. It becomes
         * true again only when a new run begins in onReceivedRestoreWorkout.
         */
        private boolean canCancel = true;

        private Application application;
        private RequestQueue requestQueue;
        /**
         * One entry per workout in the merged result, covering local copies and server copies
         * alike.
         */
        private List<WorkoutFileEntry> workouts;

        private WorkoutRestoreTask(Application application, RequestQueue reququestQueue)
        {
            this.application = application;
            this.requestQueue = reququestQueue;
            running = false;
            cancelled = false;
            canCancel = true;
            workouts = new ArrayList();
            pendingCount = 0;
        }

        /**
         * Exports the current data to a zip and persists its path, so a restart during stage 2 can
         * import it again.
         */
        private void createBackupZip()
        {
            backupZipPath = BackupManager.exportData(application);
            setBackupZipPath(backupZipPath);
        }


        /**
         * Cancels every BinaryRouteDataRequest on the shared queue; other request types are left
         * alone.
         */
        private void cancelRequests()
        {
            if (requestQueue != null)
            {
                requestQueue.cancelAll(new RequestQueue.RequestFilter()
                {
                    @Override
                    public boolean apply(Request<?> request)
                    {
                        if (request instanceof BinaryRouteDataRequest)
                        {
                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        /**
         * Deletes every .json and .dat file in the app's files directory, not only workout files.
         * Returns false if any deletion failed, and true if none did or the directory could not be
         * listed.
         */
        private boolean deleteDataFiles()
        {
            boolean success = true;

            File[] files = application.getApplicationContext().getFilesDir().listFiles(new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    return (name.endsWith(".dat") || name.endsWith(".json"));
                }
            });

            if (files != null)
            {
                for (File file : files)
                {
                    if (file.delete())
                    {
                        Log.d(TAG, "Deleted file " + file.getAbsolutePath());
                    }
                    else
                    {
                        success = false;
                        Log.e(TAG, "Cannot deleted file " + file.getAbsolutePath());
                    }
                }
            }

            return success;
        }

        /**
         * Removes temp files left by copies and downloads; failures are only logged.
         */
        private void deleteTempFiles()
        {
            File[] files = application.getApplicationContext().getFilesDir().listFiles(new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    return name.endsWith(".tmp");
                }
            });

            if (files != null)
            {
                for (File file : files)
                {
                    if (file.delete())
                    {
                        Log.d(TAG, "Deleted file " + file.getAbsolutePath());
                    }
                    else
                    {
                        Log.e(TAG, "Cannot deleted file " + file.getAbsolutePath());
                    }
                }
            }
        }

        /**
         * Deletes this run's backup zip if one was created; the path field itself is kept.
         */
        private void deleteBackupZip()
        {
            if (backupZipPath != null)
            {
                File zipFile = new File(backupZipPath);

                if (zipFile.exists())
                {
                    boolean rc = zipFile.delete();
                    Log.d(TAG, "Delete zip: " + rc);
                }
            }
        }

        /**
         * Copies in 1 KB chunks until read returns -1 at end of file. Returns true only when the
         * whole copy finished; any exception, such as a missing source, is logged and gives false.
         * Both streams are closed either way.
         */
        private boolean copyFile(File oldFile, File newFile)
        {
            boolean success = false;
            FileInputStream inStream = null;
            OutputStream outStream = null;

            try
            {
                inStream = new FileInputStream(oldFile);
                outStream = new FileOutputStream(newFile);

                byte[] buffer = new byte[1024];
                int length;
                while ((length = inStream.read(buffer)) > 0)
                    outStream.write(buffer, 0, length);

                success = true;
            }
            catch (Exception e)
            {
                Log.e(TAG, "Copy file error", e);
            }
            finally
            {
                closeQuietly(inStream);
                closeQuietly(outStream);
            }

            return success;
        }

        /**
         * Called on success, on error, on cancel and on an empty server list. It deletes the zip
         * and clears the persisted stage and path, so no restart tries to recover, then notifies
         * the download callback.
         */
        private void resetState()
        {
            running = false;

            deleteBackupZip();

            setRestoreProgress(0);
            setBackupZipPath(null);

            if (downloadCallback != null)
                downloadCallback.onDownloadFinished();
        }

        /**
         * Imports the zip made at the start of the run and rebuilds the free run plan and the
         * default plan; returns false when there is no zip.
         */
        private boolean restoreFromBackup()
        {
            boolean restored = false;

            if (backupZipPath != null)
            {
                File zipFile = new File(backupZipPath);
                BackupManager.importData(application, zipFile);

                RunnerAndroidApplication.getInstance().createFreeRunPlan();
                RunnerAndroidApplication.getInstance().loadDefaultTrainingPlan();

                restored = true;
            }

            return restored;
        }

        /**
         * Completes the run once every entry is downloaded: it commits stage 2, deletes the old
         * data files and renames each entry's temp files to their final names. Returns true only
         * when the run was cancelled; every other path returns false, and outcomes are reported
         * through handleError or the success steps.
         */
        private boolean finishDownload()
        {
            boolean done = false;
            boolean success = true;

            if (cancelled)
                return true;

            if (workouts != null)
            {
                done = true;
                // Local entries start out downloaded, so only server entries can hold this back.
                for (WorkoutFileEntry workoutFileEntry : workouts)
                {
                    if (!workoutFileEntry.downloaded)
                    {
                        done = false;
                        break;
                    }
                }

                if (done)
                {
                    // The old files are about to be destroyed, so from here cancel must no longer
                    // just drop temp files.
                    canCancel = false;

                    Log.i(TAG, "Download has finished. Now start to rename files!");

                    // 2: the download is complete and files are being renamed
                    setRestoreProgress(2);

                    // First, delete original data files, i.e. json and dat files.
                    success = deleteDataFiles();

                    // Old files are cleared first, so afterwards only the renamed entries remain,
                    // even where an old file's name is not reused by any entry.
                    if (success)
                    {
                        try
                        {
                            for (WorkoutFileEntry w : workouts)
                            {
                                // Skipped when either name is missing or both are equal; a failed
                                // rename aborts the loop and leads to a rollback from the zip
                                // through handleError.
                                if (null != w.tempWorkoutName && null != w.workoutName
                                        && !w.tempWorkoutName.equals(w.workoutName))
                                {
                                    File oldFile = application.getFileStreamPath(w.tempWorkoutName);
                                    File newFile = application.getFileStreamPath(w.workoutName);
                                    //1. rename workout file to workout_xxx.json
                                    boolean rc = oldFile.renameTo(newFile);
                                    Log.i(TAG, "Rename file " + w.tempWorkoutName + " to  " + w.workoutName
                                            + " result " + rc);
                                    if (!rc)
                                    {
                                        success = false;
                                        break;
                                    }
                                }

                                // A missing temp route file, as for a workout written by
                                // writeWorkoutJson alone, is skipped rather than treated as an
                                // error.
                                if (null != w.tempRouteName && null != w.routeName && !w.tempRouteName.equals(w.routeName))
                                {
                                    File oldBinaryRouteFile = application.getFileStreamPath(w.tempRouteName);
                                    File newBinaryRouteFile = application.getFileStreamPath(w.routeName);
                                    //2. rename binary route file to route_xxx.dat
                                    if (oldBinaryRouteFile.exists())
                                    {
                                        boolean rc = oldBinaryRouteFile.renameTo(newBinaryRouteFile);
                                        Log.i(TAG, "Rename file " + w.tempRouteName + " to  "
                                                + w.routeName + " result " + rc);
                                        if (!rc)
                                        {
                                            success = false;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (success)
                            {
                                Log.i(TAG, "Restore has finished!");
                                // Runs while the stage is still 2; until resetState clears it, a
                                // restart would still import the backup.
                                updateCloudStatus();

                                setLastSyncDate(application, new Date());
                                resetState();

                                RunnerAndroidApplication.getInstance().createFreeRunPlan();
                                RunnerAndroidApplication.getInstance().loadDefaultTrainingPlan();

                                // flurry sync event
                                HashMap<String, String> params = new HashMap<>();
                                // receivedCount counts buffer callbacks, not renamed files.
                                params.put("count", String.valueOf(receivedCount));
                                FlurryAgent.logEvent("SYNC_DOWNLOAD_SUCCEEDED", params);
                            }
                            else
                            {
                                handleError("Rename file failed");
                            }
                        }
                        catch(Exception e)
                        {
                            Log.e(TAG, "Rename file failed: ", e);
                            handleError(e.getMessage());
                        }
                    }
                    else
                    {
                        handleError("Can not clear original files");
                    }
                }
                else
                {
                    // Reached when pendingCount hit zero but some entry was never marked
                    // downloaded; this is treated as a failure.
                    handleError("not finish");
                }
            }
            else
            {
                handleError("Data lost");
            }

            return false;
        }

        private void rollback()
        {
            restoreFromBackup();
        }

        /**
         * Replaces all of the user's cloud status rows with one per entry, keyed by plan, week and
         * the entry's final file index. Server entries are stored as synchronized because synced
         * defaults to true; local ones keep the status found by isWorkoutSynced.
         */
        private void updateCloudStatus()
        {
            String userId = CurrentUser.getCurrentUserId();
            if (TextUtils.isEmpty(userId))
            {
                return;
            }

            LocalDataCleaner.deleteWorkouts(userId);

            if (workouts != null && workouts.size() > 0)
            {
                for (WorkoutFileEntry workoutFileEntry : workouts)
                {
                    if (workoutFileEntry != null && workoutFileEntry.workout != null)
                    {
                        LocalDataCleaner.insertWorkoutCloudData(userId, workoutFileEntry.workout.getTrainingPlan(),
                                workoutFileEntry.workout.getWorkoutIndex(), workoutFileEntry.index, workoutFileEntry.synced ? WorkoutCloudData.Status.SYNCHRONIZED : WorkoutCloudData.Status.IDLE);
                    }
                }
            }
        }

        /**
         * Shows a toast, cleans up according to the stage and ends the run. While running and
         * still cancellable it drops temp files and pending downloads, leaving the originals
         * untouched; after renaming has begun it imports the backup zip. When no run is active, as
         * with a missing session, only the toast, event and reset happen.
         */
        private void handleError(String errorMessage)
        {
            Toast.makeText(application, "There was a problem when update your workouts. Please try again later.", Toast.LENGTH_SHORT).show();

            Log.e(TAG, "Issue occurs when restore from cloud.");

            if (running)
            {
                if (canCancel)
                {
                    deleteTempFiles();
                    cancelRequests();
                }
                else
                {
                    // Imports the zip over whatever mix of deleted and renamed files the stage
                    // left behind.
                    rollback();
                }
            }

            // flurry sync events
            HashMap<String, String> params = new HashMap<>();
            params.put("ERROR_SYNC_PARAM_ACTION", "Download Workout");
            params.put("ERROR_FEED_PARAM_MESSAGE", TextUtils.isEmpty(errorMessage) ? "unknown error" : errorMessage);
            params.put("ERROR_SYNC_PARAM_DEVICE_INFO", RunnerAndroidApplication.getAppInfo());
            params.put("ERROR_SYNC_PARAM_USER_INFO", RunnerAndroidApplication.getUserInfo());
            FlurryAgent.logEvent("ERROR_SYNC", params);

            // resetState must come after rollback, because it deletes the zip that rollback reads.
            resetState();
        }

        /**
         * Returns false and does nothing once renaming has started or after a completed run, since
         * canCancel stays false until the next run begins.
         */
        public boolean cancel()
        {
            boolean success = false;
            if (canCancel)
            {
                Log.d(TAG, "WorkoutRestoreTask.cancel");
                cancelled = true;

                cancelRequests();

                deleteTempFiles();

                resetState();

                success = true;
            }
            return success;
        }

        @Override
        public void onStartRestore()
        {
            // A new dispatcher run clears any earlier cancel, so this reused task accepts its
            // callbacks.
            cancelled = false;
        }

        public void onRestoreFailed(RunnerException reason)
        {
            Log.e(TAG, "Restore workout failed", reason);

            handleError(reason.getSystemDetailedMessage());
        }

        /**
         * Builds the file plan for a restore and starts the downloads. For each plan and week,
         * local sessions become TEMP entries and server workouts not matched to a local session
         * become download entries. Both kinds are sorted by completion date and numbered in that
         * order, which fixes their final file names.
         */
        public void onReceivedRestoreWorkout(List<CloudWorkout> wlist)
        {
            if (cancelled)
            {
                return;
            }

            if (wlist == null || wlist.size() == 0)
            {
                Log.d(TAG, "There is no workout retrieved from server.");
                // An empty list ends the run without touching files and, unlike the data check,
                // without recording a sync date.
                resetState();

                return;
            }

            if (null == RunnerAndroidApplication.getPassportSession())
            {
                Log.w(TAG, "onPerformSync can't start: no valid session");
                handleError("onPerformSync can't start: no valid session");
                return;
            }

            String userId = CurrentUser.getCurrentUserId();
            if (TextUtils.isEmpty(userId))
            {
                Log.w(TAG, "onPerformSync can't start: no user ID");
                handleError("onPerformSync can't start: no user ID");
                return;
            }

            // 1: files are being downloaded
            setRestoreProgress(1);

            // backup existing files firstly
            createBackupZip();

            // running is set only after the zip exists, so errors raised before this point skip
            // file cleanup and rollback.
            running = true;

            cancelled = false;
            canCancel = true;

            // sort workouts by completion date
            Collections.sort(wlist);

            // A fresh list for each run; the previous run's entries are discarded.
            workouts = new ArrayList<>();
            WorkoutTimeComparator workoutTimeComparator = new WorkoutTimeComparator();
            TrainingPlanRegistry registry = TrainingPlanRegistry.getInstance();

            // The user's persisted sync statuses, used to carry the synced flag over to local
            // copies.
            List<WorkoutCloudData> allCloudStatuses = LocalDataCleaner.loadWorkoutCloudData(application, userId);

            for (int i = 0; i < registry.getPlanCount(); i++)
            {
                TrainingPlan plan = registry.getPlan(application, i);
                for (int j = 0; j < plan.getWeekCount(); j++)
                {
                    Workout workout = plan.getWeek(j);
                    ArrayList<CloudWorkout> pendingWorkouts = new ArrayList<>();
                    for (CloudWorkout w : wlist)
                    {
                        if (w.getTrainingPlan() == plan.getUniqueId() && w.getWorkoutIndex() == workout.getWeekNumber())
                        {
                            pendingWorkouts.add(w);
                        }
                    }
                    wlist.removeAll(pendingWorkouts);
                    // Each leading session with status 3 is a local copy that must survive the
                    // restore.
                    for (WorkoutSession session : workout.getSessions())
                    {
                        if (session.getStats().getStatus() != 3)
                        {
                            break;
                        }

                        // check if there is server copy
                        CloudWorkout temp = null;
                        for (CloudWorkout w : pendingWorkouts)
                        {
                            // Unlike the data check, only the completion second is compared here,
                            // not the guid; a matched server copy is dropped because the local
                            // copy replaces it.
                            if (w.getCompletionDate() != null && w.getCompletionDate().getTime() / 1000L == session.getStats().getDateOfCompletion().getTime() / 1000L)
                            {
                                temp = w;
                                break;
                            }
                        }

                        if (temp != null)
                        {
                            pendingWorkouts.remove(temp);
                        }

                        // Placeholder for the local session with user id "TEMP" and a one-based
                        // iteration taken from the session index; it is added whether or not a
                        // server copy matched.
                        temp = new CloudWorkout("TEMP", workout.getPlanUniqueId(), workout.getWeekNumber(), session.getIndex() + 1);
                        temp.setCompletionDate(session.getStats().getDateOfCompletion());
                        pendingWorkouts.add(temp);
                    }

                    // Nulls and undated workouts sort first, then by ascending completion date, so
                    // the earliest workout gets position 0.
                    Collections.sort(pendingWorkouts, workoutTimeComparator);

                    CloudWorkout workout1 = null;
                    WorkoutFileEntry entry = null;
                    for (int k = 0; k < pendingWorkouts.size(); k++)
                    {
                        workout1 = pendingWorkouts.get(k);
                        // Server copies need a download, while local placeholders count as already
                        // downloaded.
                        entry = new WorkoutFileEntry(!"TEMP".equals(workout1.getUserId()), "TEMP".equals(workout1.getUserId()), workout1);

                        // there is local copy but no server copy
                        if ("TEMP".equals(workout1.getUserId()))
                        {
                            // Local copies take their synced flag from the stored status; server
                            // copies keep the default true.
                            entry.synced = isWorkoutSynced(allCloudStatuses, workout1.getTrainingPlan(), workout1.getWorkoutIndex(), workout1.getIteration());

                            // Temp names come from the sorted position k, while the current local
                            // file names come from the session's own index, iteration - 1.
                            // Example: a local iteration 1 sorted after one older server copy gets
                            // k = 1, so workout_005_ plus the plan name plus .json is copied to
                            // cloud_workout_005_ plus the plan name plus _001.tmp.
                            entry.updateTempFileNames(k, true);

                            // update file names according to iteration
                            entry.updateFileNames(workout1.getIteration() - 1);

                            // copy local files to temp
                            boolean rc = copyFile(application.getFileStreamPath(entry.workoutName),
                                    application.getFileStreamPath(entry.tempWorkoutName));
                            Log.d(TAG, "Copy temp workout file " + entry.workoutName + " to " + entry.tempWorkoutName + " result " + rc);
                            if (!rc)
                            {
                                // handleError resets state, so the restore stops here and no
                                // downloads are requested.
                                handleError("Fail tp copy temp workout file " + entry.workoutName + " to " + entry.tempWorkoutName + " result " + rc);
                                return;
                            }

                            // A local session may have no route file; the copy is needed only when
                            // one exists.
                            File existingRouteFile = application.getFileStreamPath(entry.routeName);
                            File tempRouteFile = application.getFileStreamPath(entry.tempRouteName);
                            if (existingRouteFile.exists())
                            {
                                rc = copyFile(existingRouteFile, tempRouteFile);
                                Log.d(TAG, "Copy temp gps file " + entry.routeName + " to " + entry.tempRouteName + " result " + rc);
                                if (!rc)
                                {

                                    handleError(" fail to copy temp gps file " + entry.routeName + " to " + entry.tempRouteName + " result " + rc);
                                    return;
                                }
                            }
                            // Final names now follow the sorted position, for example workout_005_
                            // plus the plan name plus _001.json for k = 1; the temp names are set
                            // again to the same value.
                            entry.updateTempFileNames(k, true);
                            entry.updateFileNames(k);
                        }
                        else
                        {
                            // Server entries need no copy; both name pairs follow the sorted
                            // position.
                            entry.updateTempFileNames(k, true);
                            entry.updateFileNames(k);
                        }
                        workouts.add(entry);
                    }
                }
            }

            // Server workouts that matched no plan or week on this device take their names from
            // their own iteration rather than a sorted position.
            if (wlist.size() > 0)
            {
                CloudWorkout workout1 = null;
                WorkoutFileEntry entry = null;
                for (int k = 0; k < wlist.size(); k++)
                {
                    workout1 = wlist.get(k);
                    entry = new WorkoutFileEntry(true, false, workout1);
                    entry.updateTempFileNames(workout1.getIteration() - 1, true);
                    entry.updateFileNames(workout1.getIteration() - 1);
                    workouts.add(entry);
                }
            }
            // The list passed in is consumed.
            wlist.clear();

            pendingCount = 0;
            receivedCount = 0;

            for (WorkoutFileEntry w : workouts)
            {
                if (w.needsDownload)
                {
                    pendingCount++;
                }
            }

            // With nothing to download, finishDownload runs at once and swaps in the local copies,
            // and the request loop below then issues nothing.
            if (pendingCount == 0)
            {
                finishDownload();
            }

            for (WorkoutFileEntry w : workouts)
            {
                if (w.needsDownload)
                {
                    // Replies arrive in onReceivedRestoreWorkoutBuffer and are matched back to
                    // their entries by findFileEntry.
                    WorkoutDispatcher.getInstance().getBinaryRouteData(w.workout, this);
                }
            }
        }

        /**
         * Handles one downloaded workout. It marks the entry downloaded and writes its temp files:
         * either unpacked from the returned bytes using the workout's guid, or, when the server
         * reports no success or sends no bytes, a JSON file built from the CloudWorkout alone.
         * When no downloads remain pending, finishDownload runs.
         */
        public void onReceivedRestoreWorkoutBuffer(RouteDataResult buffer, CloudWorkout w)
        {
            receivedCount++;

            if (cancelled)
            {
                return;
            }

            WorkoutFileEntry workoutFileEntry = findFileEntry(w);

            // buffer itself must be non-null; only its JSON part is checked.
            if (workoutFileEntry != null && null != buffer.getJson())
            {
                Log.d(TAG, "onReceivedRestoreWorkoutBuffer " + w.getTrainingPlan() + " " + w.getWorkoutName() + " " + w.getIteration());

                // Only a matched reply that carries JSON lowers the pending count.
                pendingCount--;

                workoutFileEntry.downloaded = true;
                try
                {
                    JSONObject result = buffer.getJson();
                    boolean success = result.getBoolean("success");
                    byte[] gpsBuffer;
                    // A missing byte buffer is treated the same as a reply without success.
                    if (success && buffer.getBuffer() != null)
                    {
                        gpsBuffer = buffer.getBuffer().array();
                    }
                    else
                    {
                        success = false;
                        gpsBuffer = new byte[0];
                    }

                    // Example: success true with 0 bytes still falls back to the JSON-only file,
                    // leaving no route temp file.
                    if (success && gpsBuffer.length > 0)
                    {
                        CloudWorkoutFileHelper.unpackFromCloudStorage(application, gpsBuffer,
                                workoutFileEntry.tempWorkoutName,
                                workoutFileEntry.tempRouteName,
                                workoutFileEntry.workout.getGuid());
                    }
                    else
                    {
                        if (!writeWorkoutJson(workoutFileEntry.workout, application,
                                workoutFileEntry.tempWorkoutName))
                        {
                            handleError("onReceivedRestoreWorkoutBuffer fail to createTempWorkoutFileBySocialWorkout");
                            return;
                        }
                    }
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "onReceivedRestoreWorkoutBuffer failed get json result", e);
                    handleError("onReceivedRestoreWorkoutBuffer failed get json result");
                    return;
                }
                catch (Exception e)
                {
                    Log.e(TAG, "onReceivedRestoreWorkoutBuffer failed to unpack workout", e);
                    handleError("onReceivedRestoreWorkoutBuffer failed to unpack workout");
                    return;
                }
            }
            else
            {
                Log.e(TAG, "onReceivedRestoreWorkoutBuffer: can not find workout.");
                handleError("onReceivedRestoreWorkoutBuffer: can not find workout.");
            }

            // Runs once the last pending download has been handled.
            if (pendingCount <= 0)
            {
                finishDownload();
            }
        }

        /**
         * Returns the first entry with the same plan, week index and iteration and a user id that
         * is either null on both sides or equal; returns null when nothing matches or the list or
         * workout is missing.
         */
        private WorkoutFileEntry findFileEntry(CloudWorkout cloudWorkout)
        {
            WorkoutFileEntry entry = null;
            if (workouts != null && cloudWorkout != null && workouts.size() > 0)
            {
                for (WorkoutFileEntry item : workouts)
                {
                    if (cloudWorkout.getTrainingPlan() == item.workout.getTrainingPlan()
                            && cloudWorkout.getWorkoutIndex() == item.workout.getWorkoutIndex()
                            && cloudWorkout.getIteration() == item.workout.getIteration()
                            && ((cloudWorkout.getUserId() == null && item.workout.getUserId() == null)
                            || (cloudWorkout.getUserId() != null && cloudWorkout.getUserId().equals(item.workout.getUserId()))))
                    {
                        entry = item;
                        break;
                    }
                }
            }
            return entry;
        }

        /**
         * Returns the synced status of the first stored record for the plan and week whose
         * iteration equals iteration - 1, because records hold the zero-based file index written
         * by updateCloudStatus. Example: iteration 2 matches a record with iteration 1. With no
         * matching record it returns false.
         */
        private boolean isWorkoutSynced(List<WorkoutCloudData> wirlist, int trainingPlanIndex, int workoutIndex, int iteration)
        {
            boolean synced = false;
            if (wirlist != null && wirlist.size() > 0)
            {
                for (WorkoutCloudData d : wirlist)
                {
                    if (d.getTrainingPlanIndex() == trainingPlanIndex
                            && d.getWorkoutIndex() == workoutIndex
                            && d.getIteration() == iteration - 1)
                    {
                        synced = (d.getStatus() == WorkoutCloudData.Status.SYNCHRONIZED);
                        break;
                    }
                }
            }
            return synced;
        }
    }

    // This inner class keeps track of each workout
    // workoutName is a JSON file.
    // routeName is a DAT file.
    class WorkoutFileEntry
    {
        public boolean needsDownload;    // Does workout need to be downloaded
        public boolean downloaded;       // Has the workout has been downloaded
        CloudWorkout workout;

        String workoutName;              // actual filename for storing workout from server
        String routeName;                // actual binary gps file if any

        String tempWorkoutName;          // Name of temporary workout file
        String tempRouteName;            // Name of temporary binary file if any

        int index;                       // index of this workout file; 0 has no numeric suffix
        boolean synced;                  // if local copy has been synchronized with server side.

        WorkoutFileEntry(boolean needsDownload, boolean downloaded, CloudWorkout w)
        {
            this.needsDownload = needsDownload;
            this.downloaded = downloaded;
            workout = w;
            // Defaults to synced; only local copies overwrite it from the stored status.
            synced = true;
        }

        /**
         * Sets the temp names from position i. With temp true they are cloud_workout_ or
         * cloud_route_ plus the suffix and .tmp; with false they take the final workout_ .json and
         * route_ .dat form. The suffix is the week index padded to three digits and the plan name,
         * plus a three-digit i when i > 0. Example: week 5 and i = 2 give cloud_workout_005_, the
         * plan name, then _002.tmp.
         */
        void updateTempFileNames(int i, boolean temp)
        {
            String suffix = null;
            if (i == 0)
            {
                // String.format turns a plan id missing from trainingPlanNames into the text null
                // inside the name.
                suffix = String.format("%03d_%s", workout.getWorkoutIndex(), trainingPlanNames.get(workout.getTrainingPlan()));
            }
            else
            {
                suffix = String.format("%03d_%s_%03d", workout.getWorkoutIndex(), trainingPlanNames.get(workout.getTrainingPlan()), i);
            }

            if (temp)
            {
                tempWorkoutName = "cloud_workout_" + suffix + ".tmp";
                tempRouteName = "cloud_route_" + suffix + ".tmp";
            }
            else
            {
                tempWorkoutName = "workout_" + suffix + ".json";
                tempRouteName = "route_" + suffix + ".dat";
            }
        }

        /**
         * Sets the final names and records i as the entry's index, which is later stored in the
         * cloud status rows; the suffix rule is the same, so i = 0 has no numeric suffix.
         */
        void updateFileNames(int i)
        {
            index = i;
            String suffix = null;
            if (i == 0)
            {
                suffix = String.format("%03d_%s", workout.getWorkoutIndex(), trainingPlanNames.get(workout.getTrainingPlan()));
            }
            else
            {
                suffix = String.format("%03d_%s_%03d", workout.getWorkoutIndex(), trainingPlanNames.get(workout.getTrainingPlan()), i);
            }
            workoutName = "workout_" + suffix + ".json";
            routeName = "route_" + suffix + ".dat";
        }
    }

    /**
     * Orders null workouts first, then workouts without a completion date, then the rest by
     * ascending date.
     */
    class WorkoutTimeComparator implements Comparator<CloudWorkout>
    {
        public int compare(CloudWorkout first, CloudWorkout second)
        {
            if (first == null && second == null)
            {
                return 0;
            }
            else if (first != null && second == null)
            {
                return 1;
            }
            else if (first == null && second != null)
            {
                return -1;
            }
            else if (first.getCompletionDate() == null && second.getCompletionDate() == null)
            {
                return 0;
            }
            else if (first.getCompletionDate() != null && second.getCompletionDate() == null)
            {
                return 1;
            }
            else if (first.getCompletionDate() == null && second.getCompletionDate() != null)
            {
                return -1;
            }
            else
            {
                return first.getCompletionDate().compareTo(second.getCompletionDate());
            }
        }
    }

    /**
     * commit writes synchronously, so the stage is on disk before the next file step runs and a
     * restart will see it.
     */
    public static void setRestoreProgress(int progress)
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(RunnerAndroidApplication.getInstance());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_WORKOUT_RESTORE_PROGRESS, progress);
        editor.commit();
    }

    /**
     * Also committed synchronously, so a restart during stage 2 can find the zip.
     */
    public static void setBackupZipPath(String path)
    {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(RunnerAndroidApplication.getInstance());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_WORKOUT_RESTORE_BACKUP_ZIP, path);
        editor.commit();
    }

    /**
     * Static form of the task's temp cleanup, usable at startup when no task exists.
     */
    private static void deleteTempFiles(Context context)
    {
        File[] files = context.getApplicationContext().getFilesDir().listFiles(new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                return name.endsWith(".tmp");
            }
        });

        if (files != null)
        {
            for (File file : files)
            {
                if (file.delete())
                {
                    Log.d(TAG, "Deleted file " + file.getAbsolutePath());
                }
                else
                {
                    Log.e(TAG, "Cannot deleted file " + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Close failures are logged and swallowed, so cleanup in a finally block cannot replace an
     * earlier result.
     */
    private static void closeQuietly(Closeable closeable)
    {
        try
        {
            if (closeable != null)
            {
                closeable.close();
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "SafeCloseException", e);
        }
    }

    /**
     * Writes the CloudWorkout's JSON, indented by four spaces, to a private app file and replaces
     * any existing file of that name. Returns false for a null workout, a null JSON result or any
     * write or JSON error, and true otherwise.
     */
    public static boolean writeWorkoutJson(CloudWorkout w, Context context, String fileName)
    {
        if (w == null)
            return false;

        JSONObject json = w.toJson(context);
        if (null == json)
        {
            return false;
        }

        FileOutputStream output = null;
        try
        {
            output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            output.write(json.toString(4).getBytes());
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG, "Error while writing JSON data", e);
            return false;
        }
        catch (IOException ex)
        {
            Log.e(TAG, "Error while writing JSON data", ex);
            return false;
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Error while writing JSON data", e);
            return false;
        }
        finally
        {
            if (null != output)
            {
                try
                {
                    output.close();
                }
                catch (IOException ex)
                {
                    Log.e(TAG, "File can not close", ex);
                }
            }
        }

        return true;
    }

    /**
     * Run at startup to undo a restore that ended without resetState. In stage 1 the originals
     * were only copied, never deleted, so dropping temp files is enough; in stage 2 old files may
     * already be gone, so the zip is imported. In both stages the zip and both flags are then
     * cleared.
     */
    public static void resumeInterruptedRestore(Context context)
    {
        //restore the previous workouts and training plans if the previous restore was interrupted
        int status = getRestoreProgress();
        // 1: downloading, 2: renaming files
        if (1 == status || 2 == status)
        {
            //delete any temp files
            deleteTempFiles(context);

            //restore the old workouts
            String zipPath = getBackupZipPath();
            // An empty or missing path skips the zip steps, but the temp files are already deleted
            // and the flags are still reset.
            if (zipPath != null && zipPath.length() > 0)
            {
                File zipFile = new File(zipPath);

                //restore the backup
                if (2 == status && zipFile.exists())
                {
                    BackupManager.importData(context, zipFile);

                    RunnerAndroidApplication.getInstance().createFreeRunPlan();
                    RunnerAndroidApplication.getInstance().loadDefaultTrainingPlan();
                }

                if (zipFile.exists())
                {
                    boolean rc = zipFile.delete();
                    Log.d(TAG, "Delete zip: " + rc);
                }
            }

            //reset the flags
            setRestoreProgress(0);
            setBackupZipPath(null);
        }
    }

    /**
     * A null date is stored as 0.
     */
    public static void setLastSyncDate(Context context, Date date)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_SYNC_DATE, date == null ? 0 : date.getTime());
        editor.commit();
    }
}
