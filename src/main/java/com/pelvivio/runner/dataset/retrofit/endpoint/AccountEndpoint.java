/*
 * Retrofit interface for the user profile: two JSON POSTs to /api, told apart by the action query
 * parameter, plus a multipart avatar upload. Each returns an Observable of a RestResponse.
 */
package com.pelvivio.runner.dataset.retrofit.endpoint;

import com.pelvivio.runner.dataset.retrofit.request.account.AccessTokenRequest;
import com.pelvivio.runner.dataset.retrofit.request.account.UserProfileRequest;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;
import com.pelvivio.runner.dataset.retrofit.response.SimpleResults;
import com.pelvivio.runner.dataset.retrofit.response.account.UserProfileResults;

import io.reactivex.Observable;

import okhttp3.MultipartBody;

import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Defines endpoints for user profile module
 */
public interface AccountEndpoint {

    /**
     * Get current logged in user profile
     */
    @POST("/api?action=getUserProfile")
    Observable<RestResponse<UserProfileResults>> getUserProfile(@Body AccessTokenRequest request);

    /**
     * Sends the profile as the JSON body and gets back only the generic SimpleResults.
     */
    @POST("/api?action=updateUserProfile")
    Observable<RestResponse<SimpleResults>> updateUserProfile(@Body UserProfileRequest request);

    @Multipart
    @POST("/fitness/uploadUserAvatar")
    Observable<RestResponse<SimpleResults>> uploadAvatar(@Part("apiVersion") int version, @Part("appName") String appName,
                                                   @Part("filename") String filename, @Part MultipartBody.Part avatar);
}
