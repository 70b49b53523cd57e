/*
 * Declares two registerAndroid overloads for push registration. One posts a RegisterAndroidRequest
 * to the secure_notification path. The other sends app name, version, registration id and device
 * id as query parameters in a GET and replies with RegisterResults.
 */
package com.ralnoro.consumer.spider.apis;

import com.ralnoro.consumer.spider.apis.request.RegisterAndroidRequest;
import com.ralnoro.consumer.spider.apis.response.RegisterAndroidResults;
import com.ralnoro.consumer.spider.apis.response.RegisterResults;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface NotificationApi {
    @POST("/secure_notification/registerAndroid")
    void registerAndroid(
            @Body RegisterAndroidRequest req,
            Callback<RestResponse<RegisterAndroidResults>> cb);


    @GET("/notification?action=registerAndroid")
    void registerAndroid(
            @Query("appName") String appName,
            @Query("appVersion") String version,
            @Query("registrationId") String gcmRegistrationId,
            @Query("deviceId") String deviceId,
            Callback<RestResponse<RegisterResults>> cb);

}
