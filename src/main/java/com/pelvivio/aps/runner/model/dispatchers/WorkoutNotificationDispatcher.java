/*
 * Sends two fire-and-forget requests for this device. One registers a push registration id with
 * the notification service, and the other posts a workout-update sync time. Each call builds its
 * own Retrofit service through RestClient, so setupAPIs and clearAPIs have nothing to prepare or
 * drop. Registration adds session cookies only when a passport session exists and its auth has not
 * expired. Both callbacks ignore success and failure, so callers get no result or error signal.
 */
package com.pelvivio.aps.runner.model.dispatchers;

import com.ralnoro.consumer.spider.apis.FitnessApi;
import com.ralnoro.consumer.spider.apis.NotificationApi;
import com.ralnoro.consumer.spider.apis.request.RegisterAndroidRequest;
import com.ralnoro.consumer.spider.apis.request.SaveWorkoutPostRequest;
import com.ralnoro.consumer.spider.apis.response.RegisterResults;
import com.ralnoro.consumer.spider.apis.response.SimpleResults;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;
import com.ralnoro.consumer.spider.rest.RestClient;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.passport.data.PassportSession;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WorkoutNotificationDispatcher extends Dispatcher {

    /**
     * Created eagerly when the class loads; with the private constructor, getInstance is the only
     * way to obtain it.
     */
    private static WorkoutNotificationDispatcher instance = new WorkoutNotificationDispatcher();
    private static final String PLATFORM_ANDROID = "ANDROID";

    @Override
    protected void setupAPIs(boolean isDefaultValid) {
        //Nothing required
    }

    @Override
    protected void clearAPIs() {
    }

    private WorkoutNotificationDispatcher() {
    }

    public static WorkoutNotificationDispatcher getInstance() {
        return instance;
    }

    public void registerNotification(String deviceId){
        // Stays null when there is no passport session or its auth has expired, and the service is
        // then created with that null cookie value.
        String cookies = null;
        PassportSession passportSession = RunnerAndroidApplication.getPassportSession();
        if(passportSession != null && !passportSession.isAuthExpired()){
            cookies = getCookies(passportSession);
        }

        NotificationApi api = RestClient.createService(NotificationApi.class, cookies);

        RegisterAndroidRequest request = new RegisterAndroidRequest();
        request.setAppVersion(RunnerAndroidApplication.getAppVersion());
        request.setRegistrationId(deviceId);

        // Sends the server app name, the app version, the registration id passed in and the
        // environment manager's own device id; whatever the server answers is dropped.
        api.registerAndroid(RunnerAndroidApplication.getServerAppName(),
                RunnerAndroidApplication.getAppVersion(),
                deviceId,
                RunnerAndroidApplication.getEnvironmentManager().getDeviceId(),
                new Callback<RestResponse<RegisterResults>>() {
                    @Override
                    public void success(RestResponse<RegisterResults> registerRestResponse, Response response) {
                        //nothing
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Nothing
                    }});
    }

    public void syncWorkoutUpdate(long lastUpdateTime){
        // Unlike registerNotification, no session cookies are passed here.
        FitnessApi api = RestClient.createService(FitnessApi.class);

        SaveWorkoutPostRequest saveWorkoutPostRequest = new SaveWorkoutPostRequest();
        saveWorkoutPostRequest.setDeviceOS(PLATFORM_ANDROID);
        saveWorkoutPostRequest.setDeviceToken(RunnerAndroidApplication.getEnvironmentManager().getDeviceId());
        // Zero and negative times are sent as 0. For example, -5 becomes 0, while 1500 is sent
        // unchanged.
        if(lastUpdateTime <= 0)
            lastUpdateTime = 0L;
        saveWorkoutPostRequest.setLastUpdateTime(lastUpdateTime);

        api.saveWorkoutUpdate(saveWorkoutPostRequest, new Callback<RestResponse<SimpleResults>>(){

            @Override
            public void success(RestResponse<SimpleResults> restResponse, Response response) {
                //nothing
            }

            @Override
            public void failure(RetrofitError error) {
                // Nothing
            }});
    }
}
