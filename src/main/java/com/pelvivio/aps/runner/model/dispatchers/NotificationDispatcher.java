/*
 * Registers this device's registration id and the app's version with a NotificationApi proxy built
 * from the passport session's cookies. registerAndroid checks the session, fills the request and
 * sends it asynchronously; the shared instance holds the only state, the proxy, which setupAPIs
 * builds and clearAPIs drops.
 */
package com.pelvivio.aps.runner.model.dispatchers;

import com.ralnoro.consumer.spider.apis.NotificationApi;
import com.ralnoro.consumer.spider.apis.request.RegisterAndroidRequest;
import com.ralnoro.consumer.spider.apis.response.RegisterAndroidResults;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;
import com.ralnoro.consumer.spider.rest.RestClient;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.passport.data.PassportSession;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NotificationDispatcher extends Dispatcher {

    private static NotificationDispatcher instance = new NotificationDispatcher();

    public static NotificationDispatcher getInstance() {
        return instance;
    }

    private NotificationDispatcher() {

    }

    /**
     * Created only when a passport session exists; null after clearAPIs.
     */
    private NotificationApi mNotificationApi;

    @Override
    protected void setupAPIs(boolean force) {
        // Force rebuilds an existing proxy; otherwise an existing one is kept.
        if (!force && mNotificationApi != null) {
            return;
        }

        PassportSession passportSession = RunnerAndroidApplication.getPassportSession();

        if (passportSession == null) {
            // With no session the previous proxy, or null, is kept.
            return;
        }

        mNotificationApi = RestClient.createService(NotificationApi.class, getCookies(passportSession));
    }

    @Override
    protected void clearAPIs() {
        mNotificationApi = null;
    }

    public void registerAndroid(String registrationId) {

        if (!verifySession("/registerAndroid")) {
            return;
        }

        RegisterAndroidRequest request = new RegisterAndroidRequest();
        // The app version is sent with the registration id.
        request.setAppVersion(RunnerAndroidApplication.getAppVersion());
        request.setRegistrationId(registrationId);

        mNotificationApi.registerAndroid(request, new Callback<RestResponse<RegisterAndroidResults>>() {
            @Override
            public void success(RestResponse<RegisterAndroidResults> registerAndroidApiResponse, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

    }
}
