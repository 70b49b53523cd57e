/*
 * Declares one asynchronous GET that fetches active Android app data, sending no body and fixing
 * the action as a query string.
 */
package com.ralnoro.consumer.spider.apis;

import com.ralnoro.consumer.spider.apis.response.OtherAppResults;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;

import retrofit.Callback;
import retrofit.http.GET;

public interface MiscApi {
    @GET("/misc?action=getActiveAndroidAppData")
    void getActiveAndroidAppData(
            Callback<RestResponse<OtherAppResults>> cb);

}
