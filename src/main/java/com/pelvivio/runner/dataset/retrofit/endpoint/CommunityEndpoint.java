/*
 * Retrofit interface for the community API: feeds, posts, user summaries, finding, following and
 * blocking users, and comment totals. Each method returns an Observable of a RestResponse around a
 * results type, and the request runs only when subscribed. Paths start with a slash, so they
 * resolve from the host of the base URL. They use three prefixes: /fitness, /rest/fitness and
 * /rest/fitnessNA. Bodies are JSON through the converter set in ApiClientFactory; createPost
 * instead sends RequestBody parts as given. Several calls share request types, so the method alone
 * decides the action.
 */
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

import io.reactivex.Observable;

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
    Observable<RestResponse<PostsResults>> getCommunityFeed(@Body UserPostsRequest postsRequest);

    /**
     * @see #getCommunityFeed(UserPostsRequest)
     */
    @POST("/rest/fitnessNA/getCommunityFeed")
    Observable<RestResponse<PostsResults>> getNaCommunityFeed(@Body UserPostsRequest postsRequest);

    /**
     * Get user's posts
     */
    @POST("/fitness/getPostsByAuthor")
    Observable<RestResponse<PostsResults>> getPostsByUserId(@Body UserPostsRequest request);

    /**
     * Create post
     */
    @Multipart
    @POST("/rest/fitness/createPost")
    Observable<RestResponse<SimpleResults>> createPost(@Part MultipartBody.Part file, @Part("message") RequestBody requestBody,
                                                         @Part("shareWith") RequestBody shareWith,
                                                         @Part("post_type") RequestBody type);

    /**
     * Delete posts
     */
    @POST("/rest/fitness/deletePosts")
    Observable<RestResponse<SimpleResults>> deletePosts(@Body PostIdsRequest request);

    /**
     * Posts a CommunityVersionRequest, the same type findUsersForConnections sends, and returns
     * RecentActivitiesResults. A single request object can feed both calls.
     */
    @POST("/fitness/getRecentActivity")
    Observable<RestResponse<RecentActivitiesResults>> getRecentActivities(@Body CommunityVersionRequest request);

    /**
     * Get the summary of a user
     */
    @POST("/fitness/getUserSummary")
    Observable<RestResponse<UserSummaryResults>> getUserSummary(@Body UserIdRequest request);

    /**
     * Find users by facebook access token
     */
    @POST("/fitness/findUsersByFacebook")
    Observable<RestResponse<UsersByFacebookResults>> findUsersByFacebook(@Body UserAccessTokenRequest tokenRequest);

    /**
     * @param request contact info to match
     */
    @POST("/fitness/findUsersByContacts")
    Observable<RestResponse<UsersByContactInfoResults>> findUsersByContacts(@Body ContactsRequest request);

    /**
     * Find users to connect with
     */
    @POST("/fitness/findUsersForConnections")
    Observable<RestResponse<FindUsersResults>> findUsersForConnections(@Body CommunityVersionRequest versionRequest);

    /**
     * Follow other users
     */
    @POST("/fitness/followUsers")
    Observable<RestResponse<SimpleResults>> followUsers(@Body MobileUsersRequest request);

    /**
     * Stop following other users
     */
    @POST("/fitness/unfollowUsers")
    Observable<RestResponse<SimpleResults>> unfollowUsers(@Body MobileUsersRequest request);

    /**
     * Uses the same MobileUsersRequest as followUsers, unfollowUsers and approveFollowRequests.
     * Only the path makes this a block, and the reply is the generic SimpleResults.
     */
    @POST("/fitness/blockUsers")
    Observable<RestResponse<SimpleResults>> blockUsers(@Body MobileUsersRequest request);

    /**
     * Also takes a MobileUsersRequest. Sending the same object to followUsers instead would follow
     * those users rather than approve their requests, since only the path differs.
     */
    @POST("/fitness/approveFollowRequests")
    Observable<RestResponse<SimpleResults>> approveFollowRequests(@Body MobileUsersRequest acceptRequest);

    /**
     * Get HiFive comment total
     */
    @POST("/fitness/getCommentHighFiveTotals")
    Observable<RestResponse<CommentCheerTotalsResults>> getCommentHighFiveTotals(@Body CommentCheerTotalRequest request);

    /**
     * Get post data
     */
    @POST("/fitness/getPostDetails")
    Observable<RestResponse<PostResults>> getPostDetails(@Body PostIdRequest request);

    /**
     * Search users for connections
     */
    @POST("/fitness/userSearch")
    Observable<RestResponse<UserSearchResults>> searchUsersForConnections(@Body UserQueryRequest request);
}
