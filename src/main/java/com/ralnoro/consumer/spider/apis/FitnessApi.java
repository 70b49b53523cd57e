/*
 * Declares the Retrofit calls of the fitness social service: user connections, friend suggestions,
 * profile sharing, endurance workouts, comments, high fives, feeds, route data and avatar upload.
 * All but one method return void and take a Callback last, so Retrofit runs the request off the
 * calling thread and delivers the parsed reply, mostly wrapped in RestResponse, to that Callback.
 * Most send a request object as the POST body, and the two multipart methods send form parts
 * instead. getBinaryRouteData is the only synchronous call and returns the raw Response.
 */
package com.ralnoro.consumer.spider.apis;

import com.ralnoro.consumer.spider.apis.request.CommentCheerTotalRequest;
import com.ralnoro.consumer.spider.apis.request.CommentRequest;
import com.ralnoro.consumer.spider.apis.request.ContactsRequest;
import com.ralnoro.consumer.spider.apis.request.CountLiminationRequest;
import com.ralnoro.consumer.spider.apis.request.DeleteEnduranceWorkoutRequest;
import com.ralnoro.consumer.spider.apis.request.FitnessRequest;
import com.ralnoro.consumer.spider.apis.request.GuidListOfWorkoutsRequest;
import com.ralnoro.consumer.spider.apis.request.MobileUsersRequest;
import com.ralnoro.consumer.spider.apis.request.NameOfEnduranceWorkoutRequest;
import com.ralnoro.consumer.spider.apis.request.PostIdRequest;
import com.ralnoro.consumer.spider.apis.request.PostIdsRequest;
import com.ralnoro.consumer.spider.apis.request.RouteDataRequest;
import com.ralnoro.consumer.spider.apis.request.SaveWorkoutPostRequest;
import com.ralnoro.consumer.spider.apis.request.ShareProfileRequest;
import com.ralnoro.consumer.spider.apis.request.UserAccessTokenRequest;
import com.ralnoro.consumer.spider.apis.request.UserIdRequest;
import com.ralnoro.consumer.spider.apis.request.UserPostsRequest;
import com.ralnoro.consumer.spider.apis.request.UserQueryRequest;
import com.ralnoro.consumer.spider.apis.request.WorkoutCommentRequest;
import com.ralnoro.consumer.spider.apis.request.WorkoutCommentsRequest;
import com.ralnoro.consumer.spider.apis.request.WorkoutHighFiveRequest;
import com.ralnoro.consumer.spider.apis.request.WorkoutHighFivesRequest;
import com.ralnoro.consumer.spider.apis.response.CheerResults;
import com.ralnoro.consumer.spider.apis.response.CommentCheerTotalsResults;
import com.ralnoro.consumer.spider.apis.response.DeleteAllEnduranceWorkoutsResults;
import com.ralnoro.consumer.spider.apis.response.EnduranceWorkoutsForUsersResults;
import com.ralnoro.consumer.spider.apis.response.FindUsersResults;
import com.ralnoro.consumer.spider.apis.response.MobileUserResults;
import com.ralnoro.consumer.spider.apis.response.PostResults;
import com.ralnoro.consumer.spider.apis.response.PostsResults;
import com.ralnoro.consumer.spider.apis.response.RecentActivitiesResults;
import com.ralnoro.consumer.spider.apis.response.RecentFriendsWorkoutsResults;
import com.ralnoro.consumer.spider.apis.response.SaveEnduranceWorkoutResults;
import com.ralnoro.consumer.spider.apis.response.SimpleResults;
import com.ralnoro.consumer.spider.apis.response.UploadAvatarResults;
import com.ralnoro.consumer.spider.apis.response.UserSearchResults;
import com.ralnoro.consumer.spider.apis.response.UserSummaryResults;
import com.ralnoro.consumer.spider.apis.response.UsersByContactInfoResults;
import com.ralnoro.consumer.spider.apis.response.UsersByFacebookResults;
import com.ralnoro.consumer.spider.apis.response.WorkoutCommentsResults;
import com.ralnoro.consumer.spider.apis.response.WorkoutHighFivesResults;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Streaming;
import retrofit.mime.TypedFile;

public interface FitnessApi {
    /**
     * User Connection
     */
    
    @POST("/fitness/getUserSummary")
    void getUserSummary(
            @Body UserIdRequest req, 
            Callback<RestResponse<UserSummaryResults>> cb);


    /**
     * The server action is userSearch while the Java name differs, so match requests by the path
     * string, not the method name.
     */
    @POST("/fitness/userSearch")
    void searchUsersForConnections(
            @Body UserQueryRequest req, 
            Callback<RestResponse<UserSearchResults>> cb);
    
    /**
     * followUsers, unfollowUsers, approveFollowRequests and blockUsers all send a
     * MobileUsersRequest and get SimpleResults back, so the path string alone selects which
     * operation the server applies.
     */
    @POST("/fitness/followUsers")
    void followUsers(
            @Body MobileUsersRequest req,
            Callback<RestResponse<SimpleResults>> cb);
    
    @POST("/fitness/unfollowUsers")
    void unfollowUsers(
            @Body MobileUsersRequest req,
            Callback<RestResponse<SimpleResults>> cb);

    @POST("/fitness/approveFollowRequests")
    void approveFollowRequests(
            @Body MobileUsersRequest req,
            Callback<RestResponse<SimpleResults>> cb);
    
    @POST("/fitness/blockUsers")
    void blockUsers(
            @Body MobileUsersRequest req,
            Callback<RestResponse<SimpleResults>> cb);


    /**
     * Facebook Friend Suggestions
     */
    @POST("/fitness/findUsersByFacebook")
    void findUsersByFacebook(
            @Body UserAccessTokenRequest req,
            Callback<RestResponse<UsersByFacebookResults>> cb);

    /**
     * Unlike findUsersByFacebook, this sends the generic FitnessRequest and gets FindUsersResults
     * rather than a Facebook-specific reply.
     */
    @POST("/fitness/findUsersForConnections")
    void findUsersForConnections(
            @Body FitnessRequest req,
            Callback<RestResponse<FindUsersResults>> cb);

    /**
     *  Contacts Friend Suggestions
     *
     */

    @POST("/fitness/findUsersByContacts")
    void findUsersByContacts(
            @Body ContactsRequest req,
            Callback<RestResponse<UsersByContactInfoResults>> cb);

    /**
     * Profile
     */
    @POST("/fitness/getLoggedInUser")
    void getLoggedInUser(
            @Body UserAccessTokenRequest req,
            Callback<RestResponse<MobileUserResults>> cb);


    @POST("/fitness/setProfilePublic")
    void setShareProfile(
            @Body ShareProfileRequest req,
            Callback<RestResponse<SimpleResults>> cb);


    /**
     * Endurance Workouts
     */

    @POST("/fitness/deleteAllEnduranceWorkouts")
    void deleteAllEnduranceWorkouts(
            @Body FitnessRequest req,
            Callback<RestResponse<DeleteAllEnduranceWorkoutsResults>> cb);

    /**
     * deleteEnduranceWorkout, deleteEnduranceWorkoutsByGuid and deleteEnduranceWorkoutsByName pick
     * workouts through different request bodies but share the SimpleResults reply, while
     * deleteAllEnduranceWorkouts has its own reply type.
     */
    @POST("/fitness/deleteEnduranceWorkout")
    void deleteEnduranceWorkout(
            @Body DeleteEnduranceWorkoutRequest req,
            Callback<RestResponse<SimpleResults>> cb);

    @POST("/fitness/deleteEnduranceWorkoutsByGuid")
    void deleteEnduranceWorkoutsByGuid(
            @Body GuidListOfWorkoutsRequest req,
            Callback<RestResponse<SimpleResults>> cb);

    /**
     * The server path ends in ForName while the method says ByName, so keep the path string intact
     * when renaming.
     */
    @POST("/fitness/deleteEnduranceWorkoutsForName")
    void deleteEnduranceWorkoutsByName(
            @Body NameOfEnduranceWorkoutRequest req,
            Callback<RestResponse<SimpleResults>> cb);

    @POST("/fitness/getEnduranceWorkoutsForUsers")
    void getEnduranceWorkoutsOfUsers(
            @Body FitnessRequest req,
            Callback<RestResponse<EnduranceWorkoutsForUsersResults>> cb);

    @Multipart
    @POST("/fitness/saveEnduranceWorkout")
    void saveEnduranceWorkout(
            @Part("Upload") TypedFile upload,
            @Part("appName") String appName,
            @Part("appVersion") String appVersion,
            @Part("apiVersion") String apiVersion,
            @Part("deviceOs") String deviceOs,
            @Part("trainingPlan") String trainingPlan,
            @Part("workoutName") String workoutName,
            @Part("iteration") String iteration,
            @Part("completionDate") String completionDate,
            @Part("elapsedTime") String elapsedTime,
            @Part("distance") String distance,
            @Part("averagePace") String averagePace,
            @Part("feeling") String feeling,
            @Part("message")String message,
            @Part("walkDistance") Double walkDistance,
            @Part("jogDistance") Double jogDistance,
            @Part("averageWalkPace") Double averageWalkPace,
            @Part("averageJogPace") Double averageJogPace,
            @Part("calories") Integer cals,
            @Part("visibility") String visibility,
            Callback<RestResponse<SaveEnduranceWorkoutResults>> cb);

    /**
     * Workout Comments
     */
    @POST("/fitness/postWorkoutComment")
    void postWorkoutComment(
            @Body WorkoutCommentRequest req,
            Callback<RestResponse<SimpleResults>> cb);

    /**
     * Reading comments uses the plural WorkoutCommentsRequest, distinct from the singular type
     * used to post one.
     */
    @POST("/fitness/getWorkoutComments")
    void getWorkoutComments(
            @Body WorkoutCommentsRequest req,
            Callback<RestResponse<WorkoutCommentsResults>> cb);
    
    /**
     * Posting a workout high five returns only SimpleResults, while postHighFive on a post returns
     * CheerResults.
     */
    @POST("/fitness/postWorkoutHighFive")
    void postWorkoutHighFive(
            @Body WorkoutHighFiveRequest req,
            Callback<RestResponse<SimpleResults>> cb);

    /**
     * Fetches a workout's high fives and pairs with postWorkoutHighFive, which uses the singular
     * request type.
     */
    @POST("/fitness/getWorkoutHighFives")
    void getWorkoutHighFives(
            @Body WorkoutHighFivesRequest req,
                Callback<RestResponse<WorkoutHighFivesResults>> cb);


    /**
     * Community Feed
     */
    @POST("/fitness/getCommunityFeed")
    void getCommunityFeed(
            @Body UserPostsRequest userPostsRequest,
            Callback<RestResponse<PostsResults>> cb);
    

    /**
     * The path speaks of high fives while the request and reply types speak of cheers; both name
     * the same totals call.
     */
    @POST("/fitness/getCommentHighFiveTotals")
    void getCommentHighFiveTotals(
            @Body CommentCheerTotalRequest req,
            Callback<RestResponse<CommentCheerTotalsResults>> cb);

    /**
     * Sends the generic FitnessRequest, and the path's action is singular, getRecentActivity.
     */
    @POST("/fitness/getRecentActivity")
    void getRecentActivities(
            @Body FitnessRequest req,
            Callback<RestResponse<RecentActivitiesResults>> cb);

    /**
     * CountLiminationRequest is used only by this call in this interface.
     */
    @POST("/fitness/getRecentFriendWorkouts")
    void getRecentFriendWorkouts(
            @Body CountLiminationRequest req,
            Callback<RestResponse<RecentFriendsWorkoutsResults>> cb);

    
    
    /**
     * POST
     */
    @POST("/fitness/getPostsByAuthor")
    void getPostsByUserId(
            @Body UserPostsRequest req,
            Callback<RestResponse<PostsResults>> cb);

    /**
     * getPostDetails and postHighFive both send a PostIdRequest and differ only in path and reply
     * type.
     */
    @POST("/fitness/getPostDetails")
    void getPostDetails(
            @Body PostIdRequest req, 
            Callback<RestResponse<PostResults>> cb);

    /**
     * This path starts with /rest/fitness, as does saveWorkoutUpdate, so both resolve under a
     * different prefix than the /fitness calls on the same endpoint.
     */
    @POST("/rest/fitness/deletePosts")
    void deletePosts(
            @Body PostIdsRequest req, 
            Callback<RestResponse<SimpleResults>> cb);
    
    /**
     * Post Comments
     */

    @POST("/fitness/postComment")
    void postComment(
            @Body CommentRequest req, 
            Callback<RestResponse<SimpleResults>> cb);
    
    /**
     * Post: High Fives
     */
    @POST("/fitness/postHighFive")
    void postHighFive(
            @Body PostIdRequest req, 
            Callback<RestResponse<CheerResults>> cb);

    /**
     * Generic Workout Posts
     */
    @POST("/rest/fitness/saveWorkoutUpdate")
    void saveWorkoutUpdate(
            @Body SaveWorkoutPostRequest req, 
            Callback<RestResponse<SimpleResults>> cb);

    /**
     * Binary Route Data
     */
    @POST("/fitness/getBinaryRouteData")
    @Streaming
    @Headers({"Content-Type: application/json; charset=utf-8"})
    public Response getBinaryRouteData(
            @Body RouteDataRequest req);
    /**
     * Upload avatar
     */
    @Multipart
    @POST("/fitness/uploadUserAvatar")
    void uploadAvatar(@Part("apiVersion") int apiVersion,
                                          @Part("appName") String appName,
                                          @Part("filename") String filename,
                                          @Part("avatar") TypedFile avatar, Callback<UploadAvatarResults> cb);
}
