package com.pelvivio.runner.dataset.retrofit.endpoint;

import com.pelvivio.runner.dataset.retrofit.request.community.CommentCheerTotalRequest;
import com.pelvivio.runner.dataset.retrofit.request.community.CommunityVersionRequest;
import com.pelvivio.runner.dataset.retrofit.request.community.ContactsRequest;
import com.pelvivio.runner.dataset.retrofit.request.community.MobileUsersRequest;
import com.pelvivio.runner.dataset.retrofit.request.community.PostIdRequest;
import com.pelvivio.runner.dataset.retrofit.request.community.PostIdsRequest;
import com.pelvivio.runner.dataset.retrofit.request.community.UserAccessTokenRequest;
import com.pelvivio.runner.dataset.retrofit.request.community.UserIdRequest;
import com.pelvivio.runner.dataset.retrofit.request.community.UserPostsRequest;
import com.pelvivio.runner.dataset.retrofit.request.community.UserQueryRequest;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;
import com.pelvivio.runner.dataset.retrofit.response.SimpleResults;
import com.pelvivio.runner.dataset.retrofit.response.community.CommentCheerTotalsResults;
import com.pelvivio.runner.dataset.retrofit.response.community.PostResults;
import com.pelvivio.runner.dataset.retrofit.response.community.PostsResults;
import com.pelvivio.runner.dataset.retrofit.response.community.RecentActivitiesResults;
import com.pelvivio.runner.dataset.retrofit.response.community.UserSummaryResults;
import com.pelvivio.runner.dataset.retrofit.response.community.connections.FindUsersResults;
import com.pelvivio.runner.dataset.retrofit.response.community.connections.UserSearchResults;
import com.pelvivio.runner.dataset.retrofit.response.community.connections.UsersByContactInfoResults;
import com.pelvivio.runner.dataset.retrofit.response.community.connections.UsersByFacebookResults;

import io.reactivex.l_2;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Retrofit api endpoints for community
 */
public interface CommunityEndpoint {
    /**
     * Get community feed
     */
    @POST("/fitness/getCommunityFeed")
    l_2<RestResponse<PostsResults>> getCommunityFeed(@Body UserPostsRequest postsRequest);

    /**
     * @see #getCommunityFeed(UserPostsRequest)
     */
    @POST("/rest/fitnessNA/getCommunityFeed")
    l_2<RestResponse<PostsResults>> getNaCommunityFeed(@Body UserPostsRequest postsRequest);

    /**
     * Get user's posts
     */
    @POST("/fitness/getPostsByAuthor")
    l_2<RestResponse<PostsResults>> getPostsByUserId(@Body UserPostsRequest request);

    /**
     * Create post
     */
    @Multipart
    @POST("/rest/fitness/createPost")
    l_2<RestResponse<SimpleResults>> createPost(@Part MultipartBody.Part file, @Part("message") RequestBody requestBody,
                                                         @Part("shareWith") RequestBody shareWith,
                                                         @Part("post_type") RequestBody type);

    /**
     * Delete posts
     */
    @POST("/rest/fitness/deletePosts")
    l_2<RestResponse<SimpleResults>> deletePosts(@Body PostIdsRequest request);

    /**
     * Recent activity for the app's community version, which is carried in the request.
     */
    @POST("/fitness/getRecentActivity")
    l_2<RestResponse<RecentActivitiesResults>> getRecentActivities(@Body CommunityVersionRequest request);

    /**
     * Get the summary of a user
     */
    @POST("/fitness/getUserSummary")
    l_2<RestResponse<UserSummaryResults>> getUserSummary(@Body UserIdRequest request);

    /**
     * Find users by facebook access token
     */
    @POST("/fitness/findUsersByFacebook")
    l_2<RestResponse<UsersByFacebookResults>> findUsersByFacebook(@Body UserAccessTokenRequest tokenRequest);

    /**
     * @param request contact info to match
     */
    @POST("/fitness/findUsersByContacts")
    l_2<RestResponse<UsersByContactInfoResults>> findUsersByContacts(@Body ContactsRequest request);

    /**
     * Find users to connect with
     */
    @POST("/fitness/findUsersForConnections")
    l_2<RestResponse<FindUsersResults>> findUsersForConnections(@Body CommunityVersionRequest versionRequest);

    /**
     * Follow other users
     */
    @POST("/fitness/followUsers")
    l_2<RestResponse<SimpleResults>> followUsers(@Body MobileUsersRequest request);

    /**
     * Stop following other users
     */
    @POST("/fitness/unfollowUsers")
    l_2<RestResponse<SimpleResults>> unfollowUsers(@Body MobileUsersRequest request);

    /**
     * Blocks the users listed in the request.
     */
    @POST("/fitness/blockUsers")
    l_2<RestResponse<SimpleResults>> blockUsers(@Body MobileUsersRequest request);

    /**
     * Accepts pending follow requests from the users listed.
     */
    @POST("/fitness/approveFollowRequests")
    l_2<RestResponse<SimpleResults>> approveFollowRequests(@Body MobileUsersRequest acceptRequest);

    /**
     * Get HiFive comment total
     */
    @POST("/fitness/getCommentHighFiveTotals")
    l_2<RestResponse<CommentCheerTotalsResults>> getCommentHighFiveTotals(@Body CommentCheerTotalRequest request);

    /**
     * Get post data
     */
    @POST("/fitness/getPostDetails")
    l_2<RestResponse<PostResults>> getPostDetails(@Body PostIdRequest request);

    /**
     * Search users for connections
     */
    @POST("/fitness/userSearch")
    l_2<RestResponse<UserSearchResults>> searchUsersForConnections(@Body UserQueryRequest request);
}
