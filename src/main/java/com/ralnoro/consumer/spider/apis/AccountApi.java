/*
 * Declares Retrofit calls that read and update a user profile; each posts a request object as the
 * body, returns nothing and later hands the parsed reply to its Callback.
 */
package com.ralnoro.consumer.spider.apis;

import com.ralnoro.consumer.spider.apis.request.UserAccessTokenRequest;
import com.ralnoro.consumer.spider.apis.request.UserProfileRequest;
import com.ralnoro.consumer.spider.apis.response.SimpleResults;
import com.ralnoro.consumer.spider.apis.response.UserProfileResults;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface AccountApi {
    /**
     * The action is picked by a query string fixed in the relative URL, not by a path segment.
     */
    @POST("/api?action=getUserProfile")
    void getUserProfile(
            @Body UserAccessTokenRequest req,
            Callback<RestResponse<UserProfileResults>> cb);

    @POST("/api?action=updateUserProfile")
    void updateUserProfile(
            @Body UserProfileRequest req,
            Callback<RestResponse<SimpleResults>> cb);
}
