/*
 * Declares a second set of post and feed calls under the /rest/fitnessNA path. They mirror three
 * FitnessApi methods with identical request and reply types, so the same request objects and
 * callbacks work with either interface.
 */
package com.ralnoro.consumer.spider.apis;

import com.ralnoro.consumer.spider.apis.request.PostIdRequest;
import com.ralnoro.consumer.spider.apis.request.UserPostsRequest;
import com.ralnoro.consumer.spider.apis.response.PostResults;
import com.ralnoro.consumer.spider.apis.response.PostsResults;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;

public interface FitnessNaApi {

    /**
     * POST
     */
    @POST("/rest/fitnessNA/getPostsByAuthor")
    void getPostsByUserId(
            @Body UserPostsRequest req,
            Callback<RestResponse<PostsResults>> cb);

    /**
     * Same body and reply types as FitnessApi.getPostDetails, and only the path differs.
     */
    @POST("/rest/fitnessNA/getPostDetails")
    void getPostDetails(
            @Body PostIdRequest req,
            Callback<RestResponse<PostResults>> cb);
    
    /**
     * Community Feed
     */
    @POST("/rest/fitnessNA/getCommunityFeed")
    void getCommunityFeed(
            @Body UserPostsRequest userPostsRequest,
            Callback<RestResponse<PostsResults>> cb);

    
}
