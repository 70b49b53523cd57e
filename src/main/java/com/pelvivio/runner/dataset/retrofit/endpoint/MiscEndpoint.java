/*
 * Declares one GET call for Android app data.
 */
package com.pelvivio.runner.dataset.retrofit.endpoint;

import com.pelvivio.runner.dataset.retrofit.response.RestResponse;
import com.pelvivio.runner.dataset.retrofit.response.misc.OtherAppResults;

import io.reactivex.Observable;

import retrofit2.http.GET;

/**
 * Defines api to get android app data
 */
public interface MiscEndpoint {

    /**
     * The action is fixed in the path's query string, so the method takes no arguments.
     */
    @GET("/misc?action=getActiveAndroidAppData")
    Observable<RestResponse<OtherAppResults>> getAndroidAppData();
}
