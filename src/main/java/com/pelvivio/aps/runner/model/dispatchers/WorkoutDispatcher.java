/*
 * Sends a logged-in user's endurance workouts to a fitness web service and reads them back. It
 * uploads completed workouts, restores and synchronises workout lists, downloads route data, and
 * deletes workouts. Requests use one of two transports. Volley requests carry JSON or form bodies
 * plus session cookies and go onto the application's shared RequestQueue. A Retrofit FitnessApi is
 * built in setupAPIs. setupAPIs must have run first, because it sets the base URL, the session and
 * the API object that the request methods read. Results go to WorkoutRestoreListener callbacks, a
 * WorkoutsChangedEvent, the local cloud-data table, or the inherited onRequestFailed. Pending
 * Retrofit uploads and AsyncTask route downloads are kept in lists so they can be cancelled
 * together.
 */
package com.pelvivio.aps.runner.model.dispatchers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ralnoro.consumer.spider.apis.FitnessApi;
import com.ralnoro.consumer.spider.apis.domain.EnduranceWorkout;
import com.ralnoro.consumer.spider.apis.domain.EnduranceWorkoutUser;
import com.ralnoro.consumer.spider.apis.request.DeleteEnduranceWorkoutRequest;
import com.ralnoro.consumer.spider.apis.request.EnduranceWorkoutRequest;
import com.ralnoro.consumer.spider.apis.request.EnduranceWorkoutsOfUsersRequest;
import com.ralnoro.consumer.spider.apis.request.FitnessRequest;
import com.ralnoro.consumer.spider.apis.request.GuidListOfWorkoutsRequest;
import com.ralnoro.consumer.spider.apis.request.NameOfEnduranceWorkoutRequest;
import com.ralnoro.consumer.spider.apis.request.RouteDataRequest;
import com.ralnoro.consumer.spider.apis.response.DeleteAllEnduranceWorkoutsResults;
import com.ralnoro.consumer.spider.apis.response.EnduranceWorkoutsForUsersResults;
import com.ralnoro.consumer.spider.apis.response.SaveEnduranceWorkoutResults;
import com.ralnoro.consumer.spider.apis.response.SimpleResults;
import com.ralnoro.consumer.spider.rest.AbstractCancellableCallback;
import com.ralnoro.consumer.spider.rest.CancellableCallback;
import com.ralnoro.consumer.spider.rest.RestClient;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.eventbus.WorkoutsChangedEvent;
import com.pelvivio.aps.runner.exception.RunnerException;
import com.pelvivio.aps.runner.exception.app.RunnerAppException;
import com.pelvivio.aps.runner.exception.app.RunnerParameterIncompleteException;
import com.pelvivio.aps.runner.exception.response.RunnerResponseFailedResultException;
import com.pelvivio.aps.runner.exception.response.RunnerResponseUnexpectedFormatException;
import com.pelvivio.aps.runner.exception.server.RunnerServerException;
import com.pelvivio.aps.runner.model.data.CloudWorkout;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.model.sync.WorkoutCloudData;
import com.pelvivio.passport.data.PassportSession;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import app.runner.db.LocalDataCleaner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import app.content.WorkoutRequestBuilder;

import app.data.SegmentData;
import app.data.Workout;
import app.data.WorkoutSession;
import app.data.WorkoutUserData;

import app.network.BinaryRouteDataRequest;
import app.network.JsonPostRequest;
import app.network.RouteDataResult;
import app.network.WorkoutUploadRequest;

/**
 * Requests workouts from the cloud service; received workouts are posted as {@link WorkoutsChangedEvent}.
 */
public class WorkoutDispatcher extends Dispatcher {

    /**
     * Log tag shared by every log call in this class and its inner task.
     */
    private static final String TAG = WorkoutDispatcher.class.getSimpleName();

    /**
     * Indent width used only when pretty-printing request and response JSON for logs.
     * JSONObject.toString(int) can throw JSONException, which is why each such log call sits in
     * its own try block.
     */
    private static final int JSON_TAB_INDENT = 4;

    /**
     * Eager singleton built when the class loads. The private constructor leaves getInstance as
     * the only way to reach it.
     */
    private static WorkoutDispatcher instance = new WorkoutDispatcher();

    /**
     * Retrofit service used by the delete, restoreWorkoutsDeleted, synchronizeWorkoutsDeleted and
     * uploadWorkoutSyncDeleted paths and by DownloadRouteTask. It is null until setupAPIs finds a
     * session, and clearAPIs sets it back to null.
     */
    private FitnessApi mFitnessApi;

    // the url for service API
    private String mServiceBaseUrl;

    // the session represents a logged in user
    private PassportSession mSession;

    // the Key for web service request/response - route data binary
    public static final String PATH_GET_BINARY_ROUTE_DATA = "/fitness/getBinaryRouteData";

    // the Key for web service request/response - workouts for downloading user's workouts
    public static final String PATH_GET_ENDURANCE_WORKOUTS_FOR_USERS = "/fitness/getEnduranceWorkoutsForUsers";

    // the Key for web service request/response - upload user's workout
    public static final String PATH_SAVE_ENDURANCE_WORKOUT = "/fitness/saveEnduranceWorkout";

    // The callback interface for restore workouts request
    public interface WorkoutRestoreListener {

        /**
         * Called on the calling thread just before the restore request is sent, so a UI can show
         * progress before any response arrives.
         */
        void onStartRestore();

        /**
         * Receives the parsed workouts of a successful restore. The list may be empty when the
         * server returns no workouts or skips every invalid entry.
         */
        void onReceivedRestoreWorkout(List<CloudWorkout> workouts);

        /**
         * Receives route data either from the Volley path in getBinaryRouteData or from
         * DownloadRouteTask, together with the workout it was requested for.
         */
        void onReceivedRestoreWorkoutBuffer(RouteDataResult routeDataResult, CloudWorkout cloudWorkout);

        /**
         * Receives the failure of a restore or route download: a server or transport error, a
         * response whose success flag is false, or a response in an unexpected format.
         */
        void onRestoreFailed(RunnerException exception);

    }

    /**
     * Retrofit upload callbacks still waiting for a reply. uploadWorkoutSyncDeleted adds each one,
     * uploadCallbackFinished removes it by tag when it fires, and cancelAllUploadWorkout cancels
     * and drops them all.
     */
    private List<CancellableCallback> uploadCallbackList = new ArrayList<>();

    /**
     * Route download tasks started by getBinaryRouteDataDeleted. Each task removes itself in
     * onPostExecute, and cancelAllDownloadTask cancels and clears the rest.
     */
    private List<DownloadRouteTask> downloadTaskList = new ArrayList<>();

    /**
     * Sent as apiVersion. setAPIInfo puts it into JSON bodies as a number, while the upload paths
     * send it as the string "3".
     */
    public static final int API_VERSION = 3;

    private static final String PLATFORM_ANDROID = "android";

    /**
     * Formats completion dates as yyyy-MM-dd HH:mm:ss in UTC. For example, a completion at
     * 14:05:09 local time in a UTC+2 zone is sent as 12:05:09.
     */
    private static final SimpleDateFormat sDateFormat;

    // Web Service API
    private static final String KEY_APP_NAME = "appName";

    private static final String KEY_APP_VERSION = "appVersion";

    private static final String KEY_API_VERSION = "apiVersion";

    private static final String KEY_DEVICE_OS = "deviceOs";

    private static final String KEY_WORKOUT_NAME = "workoutName";

    private static final String KEY_TRAINING_PLAN = "trainingPlan";

    /**
     * The iteration is sent one-based. The upload paths add one to the zero-based workout index,
     * and the parser numbers repeats starting from one.
     */
    private static final String KEY_ITERATION = "iteration";

    private static final String KEY_COMPLETION_DATE = "completionDate";

    private static final String KEY_ELAPSED_TIME = "elapsedTime";

    private static final String KEY_DISTANCE = "distance";

    private static final String KEY_WALK_DISTANCE = "walkDistance";

    private static final String KEY_JOG_DISTANCE = "jogDistance";

    private static final String KEY_AVERAGE_WALK_PACE = "averageWalkPace";

    private static final String KEY_AVERAGE_JOG_PACE = "averageJogPace";

    private static final String KEY_AVERAGE_PACE = "averagePace";

    private static final String KEY_FEELING = "feeling";

    private static final String KEY_MESSAGE = "message";

    private static final String KEY_CALORIES = "calories";

    private static final String KEY_VISIBILITY = "visibility";

    /**
     * The parser uses this same key twice, first for the wrapper object and then for the user
     * array inside it.
     */
    private static final String KEY_ENDURANCE_WORKOUTS_FOR_USERS = "enduranceWorkoutsForUsers";

    private static final String KEY_RESULTS = "results";

    private static final String KEY_ENDURANCE_WORKOUTS = "enduranceWorkouts";

    /**
     * Boolean flag on the service's responses. It is read with getBoolean, so a response without
     * it throws JSONException.
     */
    private static final String KEY_SUCCESS = "success";

    private static final String KEY_FRIENDS = "friends";

    /**
     * Inside each friend object this key holds one user id, not an array.
     */
    private static final String KEY_USER_IDS = "userIds";

    private static final String KEY_USER_ID = "userId";

    /**
     * Read only when success is false. If it is missing, getString throws and the caller reports
     * an unexpected-format failure instead.
     */
    private static final String KEY_ERROR_STRING = "errorString";

    static {
        // Built once in the static initializer so every request formats dates in the same UTC
        // pattern.
        sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Private constructor for the singleton
     */
    private WorkoutDispatcher() {
    }

    /**
     * Logs the JSON building error and reports it through onRequestFailed as a
     * parameter-incomplete failure for the given path. The callers return null or nothing right
     * after calling it.
     */
    private void failRequest(String path, JSONException ex) {
        Log.e(TAG, path + " failed", ex);

        onRequestFailed(path, new RunnerParameterIncompleteException("Can not create params", ex));
    }

    /**
     * Returns the one shared dispatcher. Its fields such as mSession and the pending-task lists
     * are therefore shared by every caller.
     */
    public static WorkoutDispatcher getInstance() {
        return instance;
    }

    /**
     * Takes the id from the stored UserSession's current user when the application reports a
     * logged-in user, and returns null otherwise. The session argument is not read.
     */
    public static String getUserIdFromSession(PassportSession session) {
        return RunnerAndroidApplication.isUserLoggedIn() ?
                    String.valueOf(UserSession.load().getCurrentUser().getUserId())
                       : null;
    }

    /**
     * Renders the map as key="value" pairs joined by a comma and a space, in the map's iteration
     * order, for logging. For example, appName=A and iteration=2 give appName="A", iteration="2".
     * An empty map gives an empty string.
     */
    private String mapToString(Map<String, String> map) {
        StringBuilder builder = new StringBuilder();
        Iterator<Entry<String, String>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, String> next = iterator.next();
            builder.append(next.getKey()).append('=').append('"').append(next.getValue()).append('"');
            if (iterator.hasNext()) {
                builder.append(',').append(' ');
            }
        }
        return builder.toString();
    }

    /**
     * Process a JSON object response from the GetEnduranceWorkoutsForUsers
     * request
     *
     * @param json The JSON object response
     * @param workouts The workout list to add workouts to. This list is not
     *            cleared by this function
     * @return True if the list object was populated correctly, false otherwise
     * @throws JSONException Thrown if an invalid JSON object is passed in
     * @throws NullPointerException Thrown if json or workouts are null
     */
    public static boolean parseGetEnduranceWorkoutsForUsersResults(JSONObject json, List<CloudWorkout> workouts) throws JSONException {
        // Checks its arguments explicitly so that null input fails with a clear message instead of
        // failing deeper inside the JSON calls.
        if (json == null) {
            throw new NullPointerException("JSON data cannot be null");
        }

        if (workouts == null) {
            throw new NullPointerException("Workout list cannot be null");
        }

        // A false flag returns false before the results are read, so the caller can then read
        // errorString from the same object.
        boolean isSuccess = json.getBoolean(KEY_SUCCESS);

        if( isSuccess == false )
        {
            return false;
        }

        // The user array sits at results.enduranceWorkoutsForUsers.enduranceWorkoutsForUsers. Any
        // missing level throws JSONException to the caller.
        JSONObject resultsObj =  json.getJSONObject( KEY_RESULTS );

        JSONObject userWorkoutsObj = resultsObj.getJSONObject( KEY_ENDURANCE_WORKOUTS_FOR_USERS );

        // Get the array of users
        final JSONArray users = userWorkoutsObj.getJSONArray( KEY_ENDURANCE_WORKOUTS_FOR_USERS );

        // Counts workout names across the whole response, not per user, and uses the running count
        // as the iteration. For example, if the first user has "A" twice and the second user has
        // "A" once, the second user's workout is tagged iteration 3.
        Map<String, Integer> occurrences = new HashMap<String, Integer>();
        // Loop over each user
        for (int iX = 0; iX < users.length(); iX++) {
            // getJSONObject throws JSONException if the array element is not an object.
            JSONObject user = users.getJSONObject(iX);

            // The user id is copied into every workout of this user before it is parsed.
            final String userId = user.getString(KEY_USER_ID);

            // Get the list of workouts for the user, if it exists
            if (!user.isNull(KEY_ENDURANCE_WORKOUTS)) {
                // Loop over each workout
                JSONArray userWorkouts = user.getJSONArray(KEY_ENDURANCE_WORKOUTS);
                // Workouts are numbered in array order, so the server's ordering decides which
                // copy of a name gets which iteration.
                for (int jX = 0; jX < userWorkouts.length(); jX++) {
                    // Get the workout, and figure out how many times the user
                    // did this workout
                    JSONObject workoutObj = userWorkouts.getJSONObject(jX);
                    // This literal matches KEY_WORKOUT_NAME. A workout without a name throws
                    // JSONException and aborts the whole parse rather than being skipped.
                    String name = workoutObj.getString("workoutName");
                    // The first sighting stores and uses 1. Each later sighting pre-increments, so
                    // three workouts named "X" get iterations 1, 2 and 3.
                    Integer occurrence = occurrences.get(name);
                    if (occurrence == null) {
                        occurrences.put(name, 1);
                        occurrence = 1;
                    } else {
                        occurrences.put(name, ++occurrence);
                    }

                    // Add the iteration and userId tags
                    workoutObj.put("iteration", occurrence);
                    // Writes into the response object itself, so the caller's JSONObject is
                    // changed by parsing.
                    workoutObj.put("userId", userId);

                    // A workout that CloudWorkout rejects is logged and left out, and the parse
                    // still returns true.
                    try {
                        CloudWorkout workout = new CloudWorkout(workoutObj);
                        workouts.add(workout);
                    } catch (ParseException | IllegalArgumentException ex) {
                        Log.w(TAG, "Skipping invalid workout", ex);
                    }
                }
            }
        }

        // True means the response reported success, even if no workout was added.
        return true;
    }

    /**
     * Adds a training plan week workout to cloud.
     */
    private Request saveEnduranceWorkout(final PassportSession session, final int trainingPlanUniqueId, final String workoutName,
                                         final Date completionDate, final int iteration, final long elapsedTime, final double distance,
                                         final double averagePace, final Double walkDistance, final Double walkPace, final Double jogDistance,
                                         final Double jogPace, final int feeling, final String message, final File mbpFile, final int weekNumber,
                                         final int calories, final String visibility,
                                         RequestFuture<JSONObject> requestFuture) {
        // Without a valid session nothing is sent and null is returned. verifySession handles the
        // reporting.
        if (!verifySession(PATH_SAVE_ENDURANCE_WORKOUT)) {
            return null;
        }

        // LinkedHashMap keeps the insertion order, so the log line and the form fields appear in
        // the order written below.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put(KEY_APP_NAME, RunnerAndroidApplication.getServerAppName());
        params.put(KEY_APP_VERSION, RunnerAndroidApplication.getAppVersion());
        params.put(KEY_API_VERSION, String.valueOf(API_VERSION));
        params.put(KEY_DEVICE_OS, PLATFORM_ANDROID);
        params.put(KEY_TRAINING_PLAN, String.valueOf(trainingPlanUniqueId));
        params.put(KEY_WORKOUT_NAME, workoutName);
        // workoutIndex is zero-based locally and one-based on the server. For example, index 0 is
        // sent as "1".
        params.put(KEY_ITERATION, String.valueOf(iteration + 1));
        params.put(KEY_COMPLETION_DATE, sDateFormat.format(completionDate));
        params.put(KEY_ELAPSED_TIME, String.valueOf(elapsedTime));
        params.put(KEY_DISTANCE, String.valueOf(distance));
        params.put(KEY_AVERAGE_PACE, String.valueOf(averagePace));
        params.put(KEY_FEELING, String.valueOf(feeling));
        // Optional fields are left out entirely when null rather than sent as empty values.
        if (message != null) {
            params.put(KEY_MESSAGE, message);
        }
        if (walkDistance != null) {
            params.put(KEY_WALK_DISTANCE, String.valueOf(walkDistance));
        }
        if (jogDistance != null) {
            params.put(KEY_JOG_DISTANCE, String.valueOf(jogDistance));
        }
        if (jogDistance != null) {
            params.put(KEY_AVERAGE_WALK_PACE, String.valueOf(walkPace));
        }
        if (jogPace != null) {
            params.put(KEY_AVERAGE_JOG_PACE, String.valueOf(jogPace));
        }
        
        // A negative calorie count means unknown and is not sent. Zero is still sent.
        if( calories >= 0 )
        {
            params.put(KEY_CALORIES, String.valueOf( calories ));
        }

        // A null or empty visibility is omitted. Otherwise the given share option name is sent.
        if (!TextUtils.isEmpty(visibility)) {
            params.put(KEY_VISIBILITY, visibility);
        }        
        
        // Logs the form fields before the multipart upload is built.
        Log.i(TAG, "Request data:\n" + mapToString(params));

        // Acquire a reference to the system Request queue
        RunnerAndroidApplication.getInstance();
        // Uses the application-wide Volley queue, so this request shares dispatching with the
        // other Volley calls in this class.
        RequestQueue requestQueue = RunnerAndroidApplication.getRequestQueue();

        // A RequestFuture implements both Volley listener interfaces. When one is given, it
        // receives the result or error and the inline handlers below never run, so onWorkoutSaved
        // is not called on that path and the caller must read the future itself.
        WorkoutUploadRequest request = new WorkoutUploadRequest(mServiceBaseUrl.concat(PATH_SAVE_ENDURANCE_WORKOUT),
                                                                requestFuture != null ? requestFuture :
                                                                new Listener<JSONObject>() {
                                                                    @Override
                                                                    public void onResponse(JSONObject response) {
                                                                        try {
                                                                            // The inline path only treats a reply as saved when
                                                                            // its success flag is true.
                                                                            if (response.getBoolean(KEY_SUCCESS)) {
                                                                                // Records the workout locally as synchronized, with
                                                                                // the zero-based iteration that was passed in.
                                                                                WorkoutDispatcher.this.onWorkoutSaved(
                                                                                getUserIdFromSession(session),
                                                                                trainingPlanUniqueId, weekNumber, iteration);
                                                                            } else {
                                                                                // A reply with success false carries the server's
                                                                                // errorString into the failure.
                                                                                WorkoutDispatcher.this.onRequestFailed(PATH_SAVE_ENDURANCE_WORKOUT,
                                                                                new RunnerResponseFailedResultException(
                                                                                response.getString(KEY_ERROR_STRING)));
                                                                            }
                                                                        } catch (JSONException ex) {
                                                                            // A missing success or errorString field ends up
                                                                            // here as an unexpected-format failure.
                                                                            WorkoutDispatcher.this.onRequestFailed(
                                                                            PATH_SAVE_ENDURANCE_WORKOUT,
                                                                            new RunnerResponseUnexpectedFormatException(ex));
                                                                        }
                                                                    }
                                                                }, requestFuture != null ? requestFuture :
                                                                new ErrorListener() {
                                                                    @Override
                                                                    public void onErrorResponse(VolleyError error) {
                                                                        // Network and HTTP errors are converted to the app's
                                                                        // server exception for the same path.
                                                                        WorkoutDispatcher.this.onRequestFailed(PATH_SAVE_ENDURANCE_WORKOUT,
                                                                        RunnerServerException.buildExceptionFormVolleyError(error, null));
                                                                    }
                                                                }, mbpFile, params, Dispatcher.getCookies(session));
        // Volley sends the request asynchronously. The returned request can be used to cancel it.
        requestQueue.add(request);
        return request;
    }


    /**
     * Adds the app name and the numeric API version that every JSON request body in this class
     * starts with.
     */
    private void setAPIInfo(JSONObject params) throws JSONException {
        params.put(KEY_APP_NAME, RunnerAndroidApplication.getServerAppName());
        params.put(KEY_API_VERSION, API_VERSION);
    }

    /**
     * Synchronized so that callbacks finishing at the same time do not edit the list together. It
     * removes only the first callback with a matching tag and stops right away, which avoids
     * continuing an iteration over a list that was just changed.
     */
    private synchronized void uploadCallbackFinished(final String callbackTag) {
        for (CancellableCallback callback : uploadCallbackList) {
            // Callbacks whose tag is null are never matched and so stay in the list until
            // cancelAllUploadWorkout clears it.
            if (callback.getTag() != null && callback.getTag().equals(callbackTag)) {
                uploadCallbackList.remove(callback);
                break;
            }
        }
    }

    /**
     * Cancels every task still listed, with interruption allowed, and then empties the list. A
     * task that finishes afterwards finds nothing to remove.
     */
    public void cancelAllDownloadTask() {
        Iterator<DownloadRouteTask> iterator = downloadTaskList.iterator();
        while (iterator.hasNext()) {
            DownloadRouteTask routeTask = iterator.next();
            // Tasks that were already cancelled are skipped rather than cancelled a second time.
            if (routeTask.isCancelled()) {
                continue;
            }
            routeTask.cancel(true);
        }
        downloadTaskList.clear();
    }

    /**
     * Marks each pending upload callback as cancelled. The calls still complete, but each callback
     * then only removes itself and reports nothing.
     */
    public void cancelAllUploadWorkout() {
        for (CancellableCallback callback : uploadCallbackList) {
            callback.cancel();
        }
        uploadCallbackList.clear();
    }

    /**
     * Drops the Retrofit service. Because setupAPIs checks for null, its next call rebuilds the
     * service even without force.
     */
    @Override
    protected void clearAPIs() {
        mFitnessApi = null;
    }

    /**
     * Deletes every endurance workout of the session user on the server and shows a toast with the
     * number the server reports as deleted.
     */
    public void deleteAllEnduranceWorkouts() {

        final String path = "/deleteAllEnduranceWorkouts";

        // Stops before building the request when the session check fails.
        if (!verifySession(path)) {
            return;
        }

        FitnessRequest fitnessRequest = new FitnessRequest();
        mFitnessApi.deleteAllEnduranceWorkouts(fitnessRequest, new Callback<RestResponse<DeleteAllEnduranceWorkoutsResults>>() {

            @Override
            public void success(RestResponse<DeleteAllEnduranceWorkoutsResults> data, Response response) {
                // Every level of the reply is checked before the count is read, so a missing part
                // is reported as a failed result rather than causing a NullPointerException.
                if (data != null && data.isSuccess() && data.getResults() != null && data.getResults().getDeleteAllEnduranceWorkouts() != null) {
                    int numDeleted =data.getResults().getDeleteAllEnduranceWorkouts().getNumDeleted();
                    onAllEnduranceWorkoutDeleted(numDeleted);
                }
                else {
                    // When data itself is null, the failure carries a null error string.
                    onRequestFailed(path, new RunnerResponseFailedResultException(data != null ? data.getErrorString() : null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                WorkoutDispatcher.this.onRequestFailed(path, RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    /**
     * Deletes one workout identified by training plan, name and iteration.
     */
    public void deleteEnduranceWorkout( String trainingPlanId, String workoutName,  int iteration ){
        final String path = "/deleteEnduranceWorkout";

        if (!verifySession(path)) {
            return;
        }
        String planId = trainingPlanId;
        // Workouts named "FREE RUN" are always sent with the default training plan's id, whatever
        // plan id was passed in.
        if( "FREE RUN".equals(workoutName)){
            planId = String.valueOf( RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getUniqueId() );
        }
        DeleteEnduranceWorkoutRequest deleteEnduranceWorkoutRequest = new DeleteEnduranceWorkoutRequest();
        deleteEnduranceWorkoutRequest.setIteration( iteration );
        deleteEnduranceWorkoutRequest.setWorkoutName(workoutName);
        deleteEnduranceWorkoutRequest.setTrainingPlanId( planId );

        mFitnessApi.deleteEnduranceWorkout(deleteEnduranceWorkoutRequest, new Callback<RestResponse<SimpleResults>>() {

            @Override
            public void success(RestResponse<SimpleResults> data, Response response) {
                // Success needs both the success flag and non-null results. Only then is the
                // onEnduranceWorkoutDeleted hook called.
                if (data != null && data.isSuccess() && data.getResults() != null) {
                    onEnduranceWorkoutDeleted();
                }
                else {
                    onRequestFailed(path, new RunnerResponseFailedResultException(data != null ? data.getErrorString() : null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                WorkoutDispatcher.this.onRequestFailed(path, RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });

    }

    /**
     * Deletes one workout by its server guid, sent as a one-element guid list.
     */
    public void deleteEnduranceWorkoutByGuid( String guid ){
        final String path = "/deleteEnduranceWorkoutsByGuid";

        if (!verifySession(path)) {
            return;
        }

        GuidListOfWorkoutsRequest guidListOfWorkoutsRequest = new GuidListOfWorkoutsRequest();
        List<GuidListOfWorkoutsRequest.Guid> guidList = new ArrayList<GuidListOfWorkoutsRequest.Guid>();
        guidList.add( new GuidListOfWorkoutsRequest.Guid( guid ) );
        guidListOfWorkoutsRequest.setGuidList( guidList );

        mFitnessApi.deleteEnduranceWorkoutsByGuid(guidListOfWorkoutsRequest, new Callback<RestResponse<SimpleResults>>() {

            @Override
            public void success(RestResponse<SimpleResults> data, Response response) {
                // Uses the same success test and the same onEnduranceWorkoutDeleted hook as the
                // other single-workout delete.
                if (data != null && data.isSuccess() && data.getResults() != null) {
                    onEnduranceWorkoutDeleted();
                }
                else {
                    onRequestFailed(path, new RunnerResponseFailedResultException(data != null ? data.getErrorString() : null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                WorkoutDispatcher.this.onRequestFailed(path, RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });

    }

    /**
     * Deletes every iteration of a workout name within a training plan.
     */
    public void deleteEnduranceWorkoutsForName( String trainingPlanId, String workoutName ){
        final String path = "/deleteEnduranceWorkoutsForName";

        if (!verifySession(path)) {
            return;
        }
        String planId = trainingPlanId;
        // The same "FREE RUN" substitution as in deleteEnduranceWorkout applies here.
        if( "FREE RUN".equals(workoutName)){
            planId = String.valueOf( RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getUniqueId() );
        }

        NameOfEnduranceWorkoutRequest nameOfEnduranceWorkoutRequest = new NameOfEnduranceWorkoutRequest();
        nameOfEnduranceWorkoutRequest.setWorkoutName( workoutName );
        nameOfEnduranceWorkoutRequest.setTrainingPlanId( planId );

        mFitnessApi.deleteEnduranceWorkoutsByName(nameOfEnduranceWorkoutRequest, new Callback<RestResponse<SimpleResults>>() {

            @Override
            public void success(RestResponse<SimpleResults> data, Response response) {
                if (data != null && data.isSuccess() && data.getResults() != null) {
                    onEnduranceWorkoutDeleted();
                }
                else {
                    onRequestFailed(path, new RunnerResponseFailedResultException(data != null ? data.getErrorString() : null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                WorkoutDispatcher.this.onRequestFailed(path, RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });

    }

    /**
     * Download a user's route buffer binary data using asynchronous request.
     * @param workout CloudWorkout
     * @param listener A callback
     * @return The Request object
     */
    public Request getBinaryRouteData(final CloudWorkout workout, final WorkoutRestoreListener listener) {
        // Returns null without sending anything if the session check fails.
        if (!verifySession(PATH_GET_BINARY_ROUTE_DATA)) {
            return null;
        }

        // The body holds app name, API version, OS, default plan id, workout name and the
        // workout's iteration as set when it was parsed.
        JSONObject requestObject = new JSONObject();
        try {
            setAPIInfo(requestObject);
            requestObject.put(KEY_DEVICE_OS, PLATFORM_ANDROID);
            // uses the id of the user's default training plan
            requestObject.put(KEY_TRAINING_PLAN, String.valueOf(RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getUniqueId()));
            requestObject.put(KEY_WORKOUT_NAME, workout.getWorkoutName());
            requestObject.put(KEY_ITERATION, workout.getIteration());

        } catch (JSONException ex) {
            // A JSON building error is reported through onRequestFailed, not through the listener.
            failRequest(PATH_GET_BINARY_ROUTE_DATA, ex);
            return null;
        }

        // The service path doubles as the log label and the URL suffix.
        final String frameName = PATH_GET_BINARY_ROUTE_DATA;

        try {
            Log.i(TAG, "Request: " + frameName + ' ' + requestObject.toString(JSON_TAB_INDENT));
        } catch (JSONException ex) {
            Log.w(TAG, "Json error", ex);
        }

        // Acquire a reference to the system Request queue
        RunnerAndroidApplication.getInstance();
        RequestQueue requestQueue = RunnerAndroidApplication.getRequestQueue();

        // Request the route data from the provided URL
        BinaryRouteDataRequest jsonObjectRequest = new BinaryRouteDataRequest(mServiceBaseUrl.concat(frameName),
                new Listener<RouteDataResult>() {
                    @Override
                    public void onResponse(RouteDataResult response) {
                        // The listener is optional here. Without one, the route data and any error
                        // are dropped.
                        if( listener != null )
                            listener.onReceivedRestoreWorkoutBuffer(response, workout);
                    }
                }, requestObject.toString(), new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "VolleyError", error);
                        if( listener != null )
                            listener.onRestoreFailed(RunnerServerException.buildExceptionFormVolleyError(error, null));
                    }
                }, Dispatcher.getCookies(mSession));

        // Add the request to the queue
        requestQueue.add(jsonObjectRequest);

        // The queued request is returned so that the caller can cancel it.
        return jsonObjectRequest;
    }

    /**
     * Downloads a user's workout route data through the fitness API.
     */
    public void getBinaryRouteDataDeleted(final CloudWorkout workout, final WorkoutRestoreListener listener) {
        // Builds the Retrofit route request from the workout's name and iteration and the default
        // plan id. Unlike the Volley version, this path does not call verifySession first.
        RouteDataRequest requestObject = new RouteDataRequest();
        requestObject.setWorkoutName(workout.getWorkoutName());
        requestObject.setTrainingPlanId(String.valueOf(RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getUniqueId()));
        requestObject.setIteration(workout.getIteration());

        // The task is tracked before it starts so that cancelAllDownloadTask can reach it at once.
        DownloadRouteTask downloadTask = new DownloadRouteTask(listener, workout);
        downloadTaskList.add(downloadTask);

        // On versions after Honeycomb the task runs on the thread pool so that several downloads
        // can run in parallel. On older versions, plain execute is used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestObject);
        } else {
            downloadTask.execute(requestObject);
        }
    }

    /**
     * Called when all uploaded endurance workouts have been deleted from the cloud.
     */
    public void onAllEnduranceWorkoutDeleted( int numDeleted ) {
        // The toast uses the plural only for counts above 1, so 0 also reads "workout has".
        Toast.makeText(RunnerAndroidApplication.getInstance(), numDeleted + (numDeleted > 1 ? " workouts have" : " workout has") + " been deleted on cloud." , Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Logs the received workouts and posts them as a WorkoutsChangedEvent. Both synchronize paths
     * deliver their results through here.
     */
    public void onReceivedWorkouts(List<CloudWorkout> workouts) {
        Log.i(TAG, "onReceivedWorkouts " + Arrays.toString(workouts.toArray()));
        WorkoutsChangedEvent.post(workouts);
    }

    /**
     * Stores a SYNCHRONIZED cloud-data row for the user, plan, week and iteration, so the workout
     * is known locally as uploaded.
     */
    public void onWorkoutSaved(final String userId, final int trainingPlanId, final int weekNumber, final int iteration) {
        LocalDataCleaner.insertWorkoutCloudData(userId, trainingPlanId, weekNumber, iteration, WorkoutCloudData.Status.SYNCHRONIZED);
    }

    /**
     * Get all workouts of logged user from cloud.
     */
    public Request restoreWorkouts(final WorkoutRestoreListener listener) {
        // A null listener makes the call a no-op that returns null, before any session check or
        // request.
        if (listener == null) {
            return null;
        }
        if (!verifySession(PATH_GET_ENDURANCE_WORKOUTS_FOR_USERS)) {
            return null;
        }

        JSONObject requestObject = new JSONObject();
        try {
            // The restore body holds only app name and API version, so the server picks the
            // workouts of the cookie's user.
            setAPIInfo(requestObject);
        } catch (JSONException ex) {
            failRequest(PATH_GET_ENDURANCE_WORKOUTS_FOR_USERS, ex);
            return null;
        }

        final String frameName = PATH_GET_ENDURANCE_WORKOUTS_FOR_USERS;

        try {
            // The request is logged before onStartRestore is called and before it is queued.
            Log.i(TAG, "Request " + requestObject.toString(JSON_TAB_INDENT));
        } catch (JSONException ex) {
            Log.w(TAG, "Json error", ex);
        }

        // Called before queuing, so the listener always sees onStartRestore before any outcome.
        listener.onStartRestore();

        // Acquire a reference to the system Request queue
        RunnerAndroidApplication.getInstance();
        RequestQueue requestQueue = RunnerAndroidApplication.getRequestQueue();

        // Request a json object response from the provided URL
        JsonPostRequest jsonObjectRequest = new JsonPostRequest(Request.Method.POST, mServiceBaseUrl.concat(frameName), requestObject,
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.i(TAG, "Response " + response.toString(JSON_TAB_INDENT));
                            // A fresh list per response, so repeated restores do not mix their
                            // results.
                            List<CloudWorkout> workouts = new ArrayList<CloudWorkout>();
                            // Parsing fills the list and returns false when the server's success
                            // flag is false.
                            if (WorkoutDispatcher.parseGetEnduranceWorkoutsForUsersResults(response, workouts)) {
                                if (listener != null)
                                    listener.onReceivedRestoreWorkout(workouts);
                            } else {
                                // errorString is read only on this branch. If it is absent, the
                                // JSONException falls to the catch below.
                                if (listener != null)
                                    listener.onRestoreFailed(new RunnerResponseFailedResultException(response.getString(KEY_ERROR_STRING)));
                            }
                        } catch (JSONException ex) {
                            Log.e(TAG, "onResponse failed", ex);
                            // Missing fields anywhere in the response end up here as an
                            // unexpected-format failure.
                            if (listener != null)
                                listener.onRestoreFailed(new RunnerResponseUnexpectedFormatException(ex));
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null)
                            listener.onRestoreFailed(RunnerServerException.buildExceptionFormVolleyError(error, null));
                    }
                }, Dispatcher.getCookies(mSession));

        // Add the json object request to the queue
        requestQueue.add(jsonObjectRequest);

        // Returns the queued request so that the caller can cancel the restore.
        return jsonObjectRequest;
    }

    /**
     * Get all workouts of logged user from cloud.
     */
    public void restoreWorkoutsDeleted(final WorkoutRestoreListener listener) {
        // The session check uses the bare path string, not the PATH_ constant with its /fitness
        // prefix.
        if (!verifySession("/getEnduranceWorkoutsForUsers")) {
            return;
        }

        FitnessRequest fitnessRequest = new FitnessRequest();
        // onStartRestore runs before the Retrofit call is made, as in the Volley version.
        listener.onStartRestore();

        mFitnessApi.getEnduranceWorkoutsOfUsers(fitnessRequest, new Callback<RestResponse<EnduranceWorkoutsForUsersResults>>() {

            @Override
            public void success(RestResponse<EnduranceWorkoutsForUsersResults> data, Response response) {
                // Only data, its success flag and its results are checked. The nested
                // getEnduranceWorkouts chain below is read without further null checks.
                if (data != null && data.isSuccess() && data.getResults() != null) {
                    // Get the array of users
                    List<EnduranceWorkoutUser> users = data.getResults().getEnduranceWorkouts().getEnduranceWorkouts();
                    List<CloudWorkout> workouts = new ArrayList<CloudWorkout>();
                    // Loop over each user
                    for (EnduranceWorkoutUser user : users) {
                        // Get the list of workouts for the user, if it exists
                        if (user.getEnduranceWorkouts() != null && user.getEnduranceWorkouts().size() > 0) {
                            // Loop over each workout
                            for (EnduranceWorkout workoutObj : user.getEnduranceWorkouts()) {
                                // Each workout is converted together with the id of the user it
                                // came from. Unlike the JSON parser, no iteration counting happens
                                // here.
                                workouts.add(new CloudWorkout(workoutObj, user.getUserId()));
                            }
                        }
                    }
                    // The listener is called even when the list is empty.
                    listener.onReceivedRestoreWorkout(workouts);
                } else {
                    listener.onRestoreFailed(new RunnerResponseFailedResultException(data != null ? data.getErrorString() : null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The server exception is wrapped inside a failed-result exception before it
                // reaches the listener.
                listener.onRestoreFailed(new RunnerResponseFailedResultException(RunnerServerException.buildExceptionFormRetrofitError(error, null)));
            }
        });
    }

    /**
     * Builds or refreshes the Retrofit service. Without force it keeps an existing service.
     */
    @Override
    protected void setupAPIs(boolean isForce) {
        if (!isForce && mFitnessApi != null) {
            return;
        }

        // Base URL and session are refreshed before the session check, so these fields change even
        // when no service is built.
        mServiceBaseUrl = RunnerAndroidApplication.getBaseUrl();
        mSession = RunnerAndroidApplication.getPassportSession();
        // Without a passport session the service is left as it was, which is null on the first
        // run.
        if (mSession == null) {
            return;
        }
        // The service is built with the session's cookies, so a new session needs a forced setup
        // to use new cookies.
        mFitnessApi = RestClient.createService(FitnessApi.class, Dispatcher.getCookies(mSession));
    }

    /**
     * Get all workouts of logged user from cloud.
     */
    public void synchronizeWorkouts(final MobileUser onlyFriend) {
        // Fetches workouts either for the session user or, when a friend is given, with that
        // friend listed, and posts the result as a WorkoutsChangedEvent.
        final String frameName = PATH_GET_ENDURANCE_WORKOUTS_FOR_USERS;

        if (!verifySession(frameName)) {
            return;
        }

        JSONObject requestObject = new JSONObject();
        try {
            setAPIInfo(requestObject);
            // The friends array is empty when onlyFriend is null. Otherwise it holds one object
            // with that user's id under userIds.
            JSONArray friends = new JSONArray();
            if (onlyFriend != null) {
                JSONObject friend = new JSONObject();
                friend.put(KEY_USER_IDS, onlyFriend.getUserId());
                friends.put(friend);
            }
            requestObject.put(KEY_FRIENDS, friends);
        } catch (JSONException ex) {
            // JSON building errors here are reported as a general app exception, unlike
            // failRequest's parameter-incomplete exception.
            onRequestFailed(frameName, new RunnerAppException(ex));
            return;
        }

        try {
            Log.i(TAG, "Request " + requestObject.toString(JSON_TAB_INDENT));
        } catch (JSONException ex) {
            Log.w(TAG, "Json error", ex);
        }

        // Acquire a reference to the system Request queue
        RunnerAndroidApplication.getInstance();
        RequestQueue requestQueue = RunnerAndroidApplication.getRequestQueue();

        // Request a json object response from the provided URL
        JsonPostRequest jsonObjectRequest = new JsonPostRequest(Request.Method.POST, mServiceBaseUrl.concat(frameName), requestObject, new Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Responses are logged in full before parsing.
                    Log.i(TAG, "Response " + response.toString(JSON_TAB_INDENT));
                    List<CloudWorkout> workouts = new ArrayList<CloudWorkout>();
                    if (WorkoutDispatcher.parseGetEnduranceWorkoutsForUsersResults(response, workouts)) {
                        // Results go to every event subscriber rather than to one listener.
                        WorkoutDispatcher.this.onReceivedWorkouts(workouts);
                    } else {
                        // A reply with success false reports the server's errorString for this
                        // path.
                        onRequestFailed(frameName, new RunnerResponseFailedResultException(response.getString(KEY_ERROR_STRING)));
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, "onResponse failed", ex);
                    onRequestFailed(frameName, new RunnerResponseUnexpectedFormatException(ex));
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport errors are reported through onRequestFailed for the same path.
                WorkoutDispatcher.this.onRequestFailed(frameName, RunnerServerException.buildExceptionFormVolleyError(error, null));
            }
        }, Dispatcher.getCookies(mSession));

        // Add the json object request to the queue
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Get all workouts of logged user from cloud.
     */
    public void synchronizeWorkoutsDeleted(final MobileUser user) {
        // Fetches one user's workouts through Retrofit. user must be non-null because its id is
        // read right away.
        if (!verifySession("/getEnduranceWorkoutsForUsers")) {
            return;
        }

        EnduranceWorkoutsOfUsersRequest fitnessRequest = new EnduranceWorkoutsOfUsersRequest();
        List<EnduranceWorkoutsOfUsersRequest.UserId> idList = new ArrayList<EnduranceWorkoutsOfUsersRequest.UserId>();
        // The request lists exactly one user id.
        idList.add(new EnduranceWorkoutsOfUsersRequest.UserId(user.getUserId()));
        fitnessRequest.setUserIdList(idList);

        mFitnessApi.getEnduranceWorkoutsOfUsers(fitnessRequest, new Callback<RestResponse<EnduranceWorkoutsForUsersResults>>() {

            @Override
            public void success(RestResponse<EnduranceWorkoutsForUsersResults> data, Response response) {
                // Same success test as in restoreWorkoutsDeleted. Results go to onReceivedWorkouts
                // instead of a listener.
                if (data != null && data.isSuccess() && data.getResults() != null) {
                    // Get the array of users
                    List<EnduranceWorkoutUser> users = data.getResults().getEnduranceWorkouts().getEnduranceWorkouts();
                    List<CloudWorkout> workouts = new ArrayList<CloudWorkout>();
                    // Loop over each user
                    for (EnduranceWorkoutUser user : users) {
                        // Get the list of workouts for the user, if it exists
                        if (user.getEnduranceWorkouts() != null && user.getEnduranceWorkouts().size() > 0) {
                            // Loop over each workout
                            for (EnduranceWorkout workoutObj : user.getEnduranceWorkouts()) {
                                // Each workout is converted with the user id of the entry it came
                                // from.
                                workouts.add(new CloudWorkout(workoutObj, user.getUserId()));
                            }
                        }
                    }
                    // Posts the collected workouts as a WorkoutsChangedEvent, even when the list
                    // is empty.
                    WorkoutDispatcher.this.onReceivedWorkouts(workouts);
                } else {
                    // A reply that fails the checks above is reported under the bare path string.
                    onRequestFailed("/getEnduranceWorkoutsForUsers", new RunnerResponseFailedResultException(data != null ? data.getErrorString() : null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Transport errors are reported under the same bare path string.
                WorkoutDispatcher.this.onRequestFailed("/getEnduranceWorkoutsForUsers",
                                                       RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    /**
     * Uploads a user's workout to cloud.
     */
    public Request uploadWorkoutSync(Workout w, final int workoutIndex, RequestFuture<JSONObject> requestFuture) {
        // Checks the session, then the workout, its session at workoutIndex, its stats and its
        // status in turn. The first failure is reported through onRequestFailed and null is
        // returned.
        if (!verifySession(PATH_SAVE_ENDURANCE_WORKOUT)) {
            return null;
        }

        if (w == null) {
            onRequestFailed(PATH_SAVE_ENDURANCE_WORKOUT, new RunnerParameterIncompleteException("Workout cannot be null"));
            return null;
        }
        // workoutIndex both selects the session here and becomes the zero-based iteration passed
        // to saveEnduranceWorkout.
        WorkoutSession session = w.findSessionById(workoutIndex);
        if (session == null) {
            onRequestFailed(PATH_SAVE_ENDURANCE_WORKOUT, new RunnerParameterIncompleteException("Workout run cannot be null"));
            return null;
        }
        final WorkoutUserData userData = session.getStats();
        if (userData == null) {
            onRequestFailed(PATH_SAVE_ENDURANCE_WORKOUT, new RunnerParameterIncompleteException("User Data cannot be null"));
            return null;
        }
        // status 3 marks a completed workout
        if (userData.getStatus() != 3) {
            onRequestFailed(PATH_SAVE_ENDURANCE_WORKOUT, new RunnerParameterIncompleteException("Workout must be complete"));
            return null;
        }

        // The application object is the Context for the unit conversions and the package file
        // below.
        Context context = RunnerAndroidApplication.getInstance();

        double distance = session.getDistanceInUnit(context, 0, false, 35.0F, 0.0F);
        double averagePace = session.getPace(context, 0, false, 35.0F, 0.0F);
        // Elapsed exercising time in milliseconds, as the pace arithmetic below divides it by 1000
        // to get seconds.
        int duration = userData.getExercisingTime();

        Double walkingDistance = null;
        Double runningDistance = null;
        Double walkingPace = null;
        Double runningPace = null;

        // Auto pause of the gps sensor affects Run and Walk segment distance,
        // so recalculate the Run and Walk segment distance
        if (userData.getGpsDistance() > 0 && userData.getEnteredDistance() <= 0) {
            // calculate the Walk and Run distance, count only gps distance.
            double totalRunningDistance = 0.0;
            double totalWalkingDistance = 0.0;

            // calculate the total Walk, Run and total time, count only gps segments time.
            double totalRunningTime = 0.0;
            double totalWalkingTime = 0.0;
            double time = 0.0;

            // Segments of a supported type count as running. Every segment with a positive time
            // adds to the total time, whatever its type.
            Map<Integer, SegmentData> segments = userData.getSegments();
            Set<Entry<Integer, SegmentData>> entrys = segments.entrySet();
            for (Entry<Integer, SegmentData> entry : entrys) {
                // Only positive distances and times are added, so zero or negative segment values
                // never reduce the totals.
                if (WorkoutRequestBuilder.isSupportedType(entry.getKey())) {
                    if (entry.getValue().getDistance() > 0) {
                        totalRunningDistance += entry.getValue().getDistance();
                    }
                    if (entry.getValue().getTime() > 0) {
                        totalRunningTime += entry.getValue().getTime();
                    }
                }
                if (entry.getValue().getTime() > 0) {
                    time += entry.getValue().getTime();
                }
            }
            // Without timed segments no walk and run values are sent
            if (time != 0.0) {
                // the gps distance not covered by running segments is the walking distance
                totalWalkingDistance = userData.getGpsDistance() > totalRunningDistance? userData.getGpsDistance() - totalRunningDistance : 0;
                // test totalRunningDistance is not large than total gps distance
                totalRunningDistance = userData.getGpsDistance() > totalRunningDistance ? totalRunningDistance : userData.getGpsDistance();
                // test totalRunningTime is not large than total duration time
                totalRunningTime = duration > totalRunningTime ? totalRunningTime : duration;
                // the walking time is the rest of the duration
                totalWalkingTime = duration - totalRunningTime;

                // split the total time (milli seconds) by the distance and
                // calculate the pace of walk and run
                runningPace = totalRunningDistance > 0 ? totalRunningTime / 1000.0 / totalRunningDistance : 0;
                // Example: GPS 5.0, running segments 3.2 over 1,200,000 ms, duration 2,400,000 ms.
                // Walking distance is 1.8 over the remaining 1,200,000 ms, giving a running pace
                // of 1200 / 3.2 = 375 and a walking pace of 1200 / 1.8 ≈ 666.67 seconds per
                // distance unit. A zero distance gives a pace of 0 rather than a division by zero.
                walkingPace = totalWalkingDistance > 0 ? totalWalkingTime / 1000.0 / totalWalkingDistance : 0;

                // total distance is the sum of runningDistance and walkingDistance
                // round the distance to 2 decimal digits
                BigDecimal bdRunningDist = new BigDecimal(totalRunningDistance).setScale(2, BigDecimal.ROUND_HALF_UP);
                // Half-up rounding to two decimals. For example, running 3.456 and walking 1.544
                // become 3.46 and 1.54, so the distance sent is 5.00.
                BigDecimal bdWalkingDist = new BigDecimal(totalWalkingDistance).setScale(2, BigDecimal.ROUND_HALF_UP);
                // Replaces the distance computed earlier from the session. Only this total uses
                // the rounded parts.
                distance = bdRunningDist.doubleValue() + bdWalkingDist.doubleValue();

                // The Distance should be the sum of Walking distance and Running distance
                runningDistance = totalRunningDistance;
                // The per-type distances sent are the unrounded values, so they can differ
                // slightly from their rounded sum in distance.
                walkingDistance = totalWalkingDistance;
            }
        } 

        // create the package file for uploading
        File mbpFile = null;
        // createPackageFile returns a file name, or null when there is nothing to package.
        // getFileStreamPath resolves that name inside the app's private files directory.
        String path = session.createPackageFile(context);

        if (path != null) {
            // Get handle to mbp file to upload
            mbpFile = context.getFileStreamPath(path);
            // Make sure it exists
            if (!mbpFile.exists()) {
                mbpFile = null;
            }
        }

        // The upload always uses the default training plan's id. The share option is sent by enum
        // name, or left out when it is null.
        return saveEnduranceWorkout(mSession, RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getUniqueId(), w.getName(),
                  userData.getDateOfCompletion(), workoutIndex, userData.getExercisingTime(), distance, averagePace, walkingDistance, walkingPace,
                  runningDistance, runningPace, userData.getFeeling(), userData.getComments(), mbpFile != null ? mbpFile : null, w.getWeekNumber(),
                  userData.getCalories(), userData.getShareOption() == null ? null : userData.getShareOption().name(), requestFuture );
    }

    /**
     * Uploads a user's workout to cloud.
     */
    public void uploadWorkoutSyncDeleted(Workout tpWorkout, final int workoutIndex) {
        // Retrofit version of the upload. The request fields come from WorkoutRequestBuilder
        // instead of being computed here.
        if (!verifySession("/saveEnduranceWorkout")) {
            return;
        }

        EnduranceWorkoutRequest enduranceWorkoutRequest = WorkoutRequestBuilder.buildEnduranceWorkoutRequest(RunnerAndroidApplication.getInstance(),
                                                                                                             tpWorkout, workoutIndex);

        TypedFile photo = null;
        // The photo part may be null, in which case Retrofit sends the form without a file part.
        photo = WorkoutRequestBuilder.createPhotoPart(RunnerAndroidApplication.getInstance(), tpWorkout, workoutIndex);

        // The tag is name, index and plan id joined with no separator. For example, "Run", index 2
        // and plan 7 give "Run27". uploadCallbackFinished uses it to find this callback.
        String callbackTag = enduranceWorkoutRequest.getWorkoutName()
                + String.valueOf(workoutIndex)
                + String.valueOf(enduranceWorkoutRequest.getTrainingPlanUniqueId());

        AbstractCancellableCallback<RestResponse<SaveEnduranceWorkoutResults>> saveCallback =
                new AbstractCancellableCallback<RestResponse<SaveEnduranceWorkoutResults>>(callbackTag) {
                    @Override
                    public void success(RestResponse<SaveEnduranceWorkoutResults> data, Response response) {
                        // The callback leaves the pending list before the cancel check, so
                        // cancelled uploads are also removed.
                        WorkoutDispatcher.this.uploadCallbackFinished(getTag());
                        if (this.isCancelled()) {
                            return;
                        }

                        if (data != null && data.isSuccess() && data.getResults() != null) {
                            SaveEnduranceWorkoutResults.SavedEnduranceWorkout savedEnduranceWorkout = data.getResults().getEnduranceWorkout();
                            if (savedEnduranceWorkout != null) {
                                String guid = savedEnduranceWorkout.getGuid();
                                if (!TextUtils.isEmpty(guid)) {
                                    // The returned guid is stored and the session saved only when
                                    // it differs from the one already held, which avoids a
                                    // needless write.
                                    if (!guid.equals(tpWorkout.getSessionData(workoutIndex).getGuid())) {
                                        tpWorkout.getSessionData(workoutIndex).setGuid(guid);
                                        // save the workout with its new guid immediately
                                        tpWorkout.getSessionData(workoutIndex).save(RunnerAndroidApplication.getInstance());
                                    }
                                } else {
                                    // A successful reply with an empty guid is still reported as a
                                    // failure.
                                    onRequestFailed("/saveEnduranceWorkout", new RunnerResponseUnexpectedFormatException(
                                            "workoutGuid of saveEnduranceWorkout in results is null"));
                                }
                            } else {
                                // A reply whose results lack the saved workout is reported as
                                // unexpected format.
                                onRequestFailed("/saveEnduranceWorkout",
                                        new RunnerResponseUnexpectedFormatException("saveEnduranceWorkout of results is null"));
                            }
                        } else {
                            onRequestFailed("/saveEnduranceWorkout", new RunnerResponseFailedResultException(data != null ? data.getErrorString() : null));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Reads its own tag so that the matching entry is removed before anything
                        // else happens.
                        final String callbackTag = getTag();
                        WorkoutDispatcher.this.uploadCallbackFinished(callbackTag);
                        if (this.isCancelled()) {
                            return;
                        }
                        WorkoutDispatcher.this.onRequestFailed("/saveEnduranceWorkout",
                                                               RunnerServerException.buildExceptionFormRetrofitError(error, null));
                    }
                };
        // The callback is listed before the call starts so that cancelAllUploadWorkout can already
        // reach it.
        uploadCallbackList.add(saveCallback);

        // Same field layout as saveEnduranceWorkout, including the one-based iteration and the UTC
        // completion date. The optional fields are passed as returned by the builder.
        mFitnessApi.saveEnduranceWorkout(photo, RunnerAndroidApplication.getServerAppName(), RunnerAndroidApplication.getAppVersion(),
                                                  String.valueOf(API_VERSION), PLATFORM_ANDROID,
                                                  String.valueOf(enduranceWorkoutRequest.getTrainingPlanUniqueId()), enduranceWorkoutRequest.getWorkoutName(),
                                                  String.valueOf(enduranceWorkoutRequest.getIteration() + 1),
                                                  sDateFormat.format(enduranceWorkoutRequest.getCompletionDate()),
                                                  String.valueOf(enduranceWorkoutRequest.getElapsedTime()),
                                                  String.valueOf(enduranceWorkoutRequest.getDistance()),
                                                  String.valueOf(enduranceWorkoutRequest.getAveragePace()),
                                                  String.valueOf(enduranceWorkoutRequest.getFeeling()), enduranceWorkoutRequest.getMessage(),
                                                  enduranceWorkoutRequest.getWalkDistance(), enduranceWorkoutRequest.getJogDistance(),
                                                  enduranceWorkoutRequest.getWalkPace(), enduranceWorkoutRequest.getJogPace(), enduranceWorkoutRequest.getCalories(),
                                                  enduranceWorkoutRequest.getVisibility(),
                                                  saveCallback);

    }

    /**
     * Empty hook called by the three single-workout delete paths after a successful reply.
     */
    public void onEnduranceWorkoutDeleted( ) {
    }

    /**
     * Runs the Retrofit route download on a background thread and hands the result to the listener
     * on the main thread. It reads the outer dispatcher's mFitnessApi and removes itself from
     * downloadTaskList when done.
     */
    private class DownloadRouteTask extends AsyncTask<RouteDataRequest, Void, RouteDataResult> {

        /**
         * Matched with contains, so a header such as application/json; charset=utf-8 still counts
         * as JSON.
         */
        private static final String MIME_TYPE_APPLICATION_JSON = "application/json";

        private static final String MIME_TYPE_APPLICATION_OCTET_STREAM = "application/octet-stream";

        /**
         * Set by doInBackground and read in onPostExecute to choose between the success and
         * failure callbacks.
         */
        private Exception ex = null;

        private WorkoutRestoreListener listener;

        private CloudWorkout cloudWorkout;

        public DownloadRouteTask(WorkoutRestoreListener listener, CloudWorkout cloudWorkout) {
            this.listener = listener;
            this.cloudWorkout = cloudWorkout;
        }

        /**
         * Copies the stream into memory in 1024-byte chunks until read returns -1. An empty stream
         * gives an empty array.
         */
        private byte[] getBytesFromStream(InputStream is) throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] read = new byte[1024];
            int len = 0;
            while ((len = is.read(read, 0, 1024)) != -1) {
                bos.write(read, 0, len);
            }
            byte[] bytes = bos.toByteArray();
            bos.close();
            return bytes;
        }

        @Override
        protected RouteDataResult doInBackground(RouteDataRequest... params) {
            // Only the first request is used. The outer method always passes exactly one.
            RouteDataRequest requestObject = params[0];
            // A synchronous Retrofit call on the background thread. A RetrofitError thrown here is
            // kept in ex and reported to the listener by onPostExecute.
            Response routeBinaryResponse;
            try {
                // A blocking Retrofit call. This is allowed here because doInBackground runs off
                // the main thread.
                routeBinaryResponse = mFitnessApi.getBinaryRouteData(requestObject);
            } catch (RetrofitError error) {
                ex = error;
                return null;
            }

            String contentType = null;

            // Takes the first header named content-type, compared without regard to case.
            for (Header header : routeBinaryResponse.getHeaders()) {
                if (header.getName().equalsIgnoreCase("content-type")) {
                    contentType = header.getValue();
                    break;
                }
            }

            // With no content type, or a type that is neither JSON nor octet-stream, the method
            // returns null with ex unset. onPostExecute still reports that as a failure.
            if (contentType != null) {
                if (contentType.contains(MIME_TYPE_APPLICATION_JSON)) {
                    StringBuilder out = new StringBuilder();
                    JSONObject json = null;

                    try {
                        // The lines are joined without their line breaks, which does not change
                        // how the JSON is parsed.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(routeBinaryResponse.getBody().in()));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            out.append(line);
                        }
                        reader.close();

                        // The text is turned into bytes with the platform's default charset and
                        // decoded again as UTF-8 before parsing.
                        String data = new String(out.toString().getBytes(), "utf-8");
                        json = new JSONObject(data);
                        // Clearing ex marks a successful parse, so onPostExecute takes the success
                        // branch.
                        ex = null;
                    } catch (UnsupportedEncodingException ex1) {
                        ex = ex1;
                    } catch (JSONException ex1) {
                        ex = ex1;
                    } catch (IOException ex1) {
                        ex = ex1;
                    }

                    if (ex != null) {
                        return null;
                    }
                    // A JSON reply yields a result with the server's JSON and no route buffer.
                    RouteDataResult routeData = new RouteDataResult(json, null);

                    return routeData;
                } else if (contentType.contains(MIME_TYPE_APPLICATION_OCTET_STREAM)) {
                    JSONObject dataInfo = null;
                    ByteBuffer data = null;

                    try {
                        // mark the binary result as successful
                        dataInfo = new JSONObject();
                        // Binary replies carry no JSON of their own, so a success object is built
                        // locally to go with the buffer.
                        dataInfo.put("success", true);

                        // A null body still counts as success, with a null buffer.
                        if (routeBinaryResponse.getBody() != null) {
                            byte[] dataBytes = getBytesFromStream(routeBinaryResponse.getBody().in());
                            data = ByteBuffer.wrap(dataBytes);
                        }

                        ex = null;
                    } catch (JSONException ex1) {
                        Log.e("RouteBinary", "JSONException", ex1);
                        ex = ex1;
                    } catch (IOException ex1) {
                        ex = ex1;
                    }

                    if (ex != null) {
                        return null;
                    }

                    // The result pairs the built success info with the downloaded bytes.
                    RouteDataResult routeData = new RouteDataResult(dataInfo, data);
                    return routeData;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(RouteDataResult result) {
            // Runs on the main thread after doInBackground has finished.
            super.onPostExecute(result);

            // The task removes itself from the outer list whatever the outcome, so finished tasks
            // do not build up.
            synchronized (downloadTaskList) {
                downloadTaskList.remove(this);
            }

            // A task cancelled after finishing calls neither listener method.
            if (isCancelled()) {
                return;
            }

            // Success needs both a result and no recorded exception. Any other case reaches
            // onRestoreFailed, with ex possibly null.
            if (result != null && ex == null) {
                listener.onReceivedRestoreWorkoutBuffer(result, cloudWorkout);
            } else {
                listener.onRestoreFailed(new RunnerServerException(ex));
            }
        }
    }
}
