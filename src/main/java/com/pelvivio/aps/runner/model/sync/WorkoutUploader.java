/*
 * Uploads the current user's locally recorded workout iterations that are not yet marked
 * SYNCHRONIZED, one at a time, through a single shared instance. startUpload loads the sync
 * records and, for each one, checks the cancel flag, the session and the network before marking
 * the record IN_PROGRESS. It then sends the workout through WorkoutDispatcher and blocks on a
 * RequestFuture until the reply arrives, and marks the record SYNCHRONIZED or FAILED. cancel()
 * sets the flag and cancels the future held in a static field, so a blocked upload can be stopped
 * from another thread.
 */
package com.pelvivio.aps.runner.model.sync;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.CurrentUser;
import com.pelvivio.aps.runner.model.dispatchers.WorkoutDispatcher;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.flurry.android.FlurryAgent;

import app.runner.db.LocalDataCleaner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.data.TrainingPlanRegistry;
import app.data.Workout;

public class WorkoutUploader {

    private static final String TAG = WorkoutUploader.class.getSimpleName();


    private Application application ;
    /**
     * Read before each record and reset at the start of startUpload, so a cancel issued before
     * startUpload runs has no effect.
     */
    boolean canceled = false ;

    private WorkoutUploader() {
        application = RunnerAndroidApplication.getInstance() ;
    }

    /**
     * Sends an "ERROR_SYNC" analytics event carrying the action name, the message, and device and
     * user information.
     */
    private void reportError(String message)
    {
        Map<String,String> params = new HashMap<String, String>();

        params.put("ERROR_SYNC_PARAM_ACTION", "Upload workout") ;
        params.put("ERROR_FEED_PARAM_MESSAGE", message) ;
        params.put("ERROR_SYNC_PARAM_DEVICE_INFO", RunnerAndroidApplication.getAppInfo()) ;
        params.put("ERROR_SYNC_PARAM_USER_INFO",   RunnerAndroidApplication.getUserInfo()) ;

        FlurryAgent.logEvent("ERROR_SYNC", params) ;
    }

    private static WorkoutUploader instance = null ;
    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static WorkoutUploader getInstance() {
        if(instance == null) {
            instance = new WorkoutUploader();
        }
        return instance;
    }

    /**
     * The request currently in flight. It is replaced for each record so that cancel() can abort
     * the pending future.
     */
    private static volatile RequestFuture<JSONObject> future = null ;
    public void startUpload() {
        canceled = false ;

        // Without a session or a user ID, nothing is loaded and no record changes.
        if(RunnerAndroidApplication.getPassportSession() == null)
        {
            Log.w(TAG, "startUpload can't start: no valid session");
            return ;
        }

        String userId = CurrentUser.getCurrentUserId() ;
        if(TextUtils.isEmpty(userId))
        {
            Log.w(TAG, "startUpload can't start: no user ID") ;
            return ;
        }

        TrainingPlanRegistry registry = TrainingPlanRegistry.getInstance() ;
        List<WorkoutCloudData> workouts = LocalDataCleaner.loadWorkoutCloudData(application, userId) ;

        if(workouts != null && workouts.size() > 0)
        {
            for(WorkoutCloudData wdata : workouts)
            {
                // The cancel, session and network checks run again before every record, so a lost
                // session or connection stops the loop. Records that were not yet reached keep
                // their stored status.
                if(canceled)
                {
                    Log.w(TAG, "onPerformSync canceled") ;
                    return ;
                }

                if(RunnerAndroidApplication.getPassportSession() == null)
                {
                    Log.w(TAG, "onPerformSync aborted: no valid session") ;
                    return ;
                }

                // let's check connection
                if(!RunnerAndroidApplication.isNetworkConnected()) {
                    Log.w(TAG, "onPerformSync aborted: no network connection") ;
                    return ;
                }

                // Already synchronized records are skipped; IDLE, IN_PROGRESS and FAILED records
                // are all uploaded again.
                if(wdata.getStatus() == WorkoutCloudData.Status.SYNCHRONIZED)
                    continue ;

                int planIdx = wdata.getTrainingPlanIndex() ;
                int workoutIdx = wdata.getWorkoutIndex() ;
                int trialIdx = wdata.getIteration() ;
                Workout w = null ;
                try {

                    // The plan is looked up by its unique ID and the workout index selects a week;
                    // findSessionById(trialIdx) later picks the iteration's session inside it. The
                    // record is marked IN_PROGRESS before the request is sent.
                    w = registry.getPlanByUniqueId(application, planIdx).getWeek(workoutIdx);
                    LocalDataCleaner.insertWorkoutCloudData(userId, planIdx, workoutIdx, trialIdx, WorkoutCloudData.Status.IN_PROGRESS);

                    future = RequestFuture.newFuture();
                    Object res = WorkoutDispatcher.getInstance().uploadWorkoutSync(w, trialIdx, future);

                    // A null result from the dispatcher means no request was made, so the error is
                    // routed into the FAILED path below.
                    if (res == null)
                        throw new NullPointerException("saveEnduranceWorkout failed");

                    // Blocks this thread until the reply arrives. A future cancelled by cancel()
                    // makes get throw, which lands in the catch block and marks the record FAILED.
                    JSONObject response = future.get();

                    // A reply with success set to false is turned into an exception carrying the
                    // server's errorString, so it is counted as a failure.
                    if (!response.getBoolean("success")) {
                        throw new VolleyError(response.getString("errorString"));
                    }

                    Map<String, String> params = new HashMap<>();
                    params.put("count", "1");
                    FlurryAgent.logEvent("SYNC_UPLOAD_SUCCEEDED", params);

                    // If the reply contains results.saveEnduranceWorkout.workoutGuid and that GUID
                    // differs from the session's stored GUID, the new GUID is stored and the stats
                    // are saved. If any of these parts is missing, the stored GUID stays as it
                    // was.
                    if (response.has("results"))
                    {
                        JSONObject results = response.getJSONObject("results");
                        if (results != null && results.has("saveEnduranceWorkout"))
                        {
                            JSONObject saveEnduranceWorkout = results.getJSONObject("saveEnduranceWorkout");
                            if(saveEnduranceWorkout != null && saveEnduranceWorkout.has("workoutGuid"))
                            {
                                String workoutGuid = saveEnduranceWorkout.optString("workoutGuid");
                                if(!TextUtils.isEmpty(workoutGuid))
                                {
                                    if(!workoutGuid.equals(w.findSessionById(trialIdx).getStats().getGuid())) {
                                        w.findSessionById(trialIdx).getStats().setGuid(workoutGuid);
                                        w.findSessionById(trialIdx).getStats().save(application);
                                    }
                                }
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    // Any exception marks only this record FAILED, reports its message ("unknown"
                    // when the message is empty), and moves on to the next record.
                    Log.e(TAG, "onPerformSync error", e) ;
                    LocalDataCleaner.insertWorkoutCloudData(userId, planIdx, workoutIdx, trialIdx, WorkoutCloudData.Status.FAILED);
                    String errorMessage = "Got exception: " + (TextUtils.isEmpty(e.getMessage())?"unknown":e.getMessage()) ;
                    reportError(errorMessage);

                    continue;
                }
                // we consider that the session is in synch.
                LocalDataCleaner.insertWorkoutCloudData(userId, planIdx, workoutIdx, trialIdx, WorkoutCloudData.Status.SYNCHRONIZED);
            }
        }
    }

    public void cancel()
    {
        // The flag stops the loop at the next record, and cancelling the future releases a thread
        // blocked in future.get().
        canceled = true ;
        if(future != null)
        {
            future.cancel(true) ;
            future = null ;
        }
    }
}
