/*
 * Sends the signed-in user's fitness feed requests through a FitnessApi proxy built from the
 * passport session's cookies: user summaries, post lists for the user, an author or the community,
 * post details, recent activity, avatar upload and post deletion. Public entry methods fill a
 * request object and hand it to a session-guarded call, which runs asynchronously through a
 * Retrofit Callback. The success callback checks the RestResponse wrapper, converts API domain
 * objects into app model objects, then calls a public hook that posts an event-bus event.
 * Failures, whether a RetrofitError or an unsuccessful or incomplete response, go to
 * onRequestFailed with an endpoint label. The only state is the proxy held by the single shared
 * instance.
 */
package com.pelvivio.aps.runner.model.dispatchers;

import android.util.Log;

import com.ralnoro.consumer.spider.apis.FitnessApi;
import com.ralnoro.consumer.spider.apis.domain.Post;
import com.ralnoro.consumer.spider.apis.domain.RecentActivity;
import com.ralnoro.consumer.spider.apis.domain.UserSummary;
import com.ralnoro.consumer.spider.apis.request.FitnessRequest;
import com.ralnoro.consumer.spider.apis.request.PostIdRequest;
import com.ralnoro.consumer.spider.apis.request.PostIdsRequest;
import com.ralnoro.consumer.spider.apis.request.UserIdRequest;
import com.ralnoro.consumer.spider.apis.request.UserPostsRequest;
import com.ralnoro.consumer.spider.apis.response.PostResults;
import com.ralnoro.consumer.spider.apis.response.PostsResults;
import com.ralnoro.consumer.spider.apis.response.RecentActivitiesResults;
import com.ralnoro.consumer.spider.apis.response.SimpleResults;
import com.ralnoro.consumer.spider.apis.response.UploadAvatarResults;
import com.ralnoro.consumer.spider.apis.response.UserSummaryResults;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;
import com.ralnoro.consumer.spider.rest.RestClient;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.AuthorFeedEvent;
import com.pelvivio.aps.runner.eventbus.RecentActivitiesChangedEvent;
import com.pelvivio.aps.runner.eventbus.RefreshRequestedEvent;
import com.pelvivio.aps.runner.eventbus.UserSummaryEvent;
import com.pelvivio.aps.runner.eventbus.CommunityFeedEvent;
import com.pelvivio.aps.runner.eventbus.ResetRequestedEvent;
import com.pelvivio.aps.runner.eventbus.PostEvent;
import com.pelvivio.aps.runner.exception.response.RunnerResponseFailedResultException;
import com.pelvivio.aps.runner.exception.server.RunnerServerException;
import com.pelvivio.aps.runner.model.data.News;
import com.pelvivio.passport.data.PassportSession;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.config.AppContextProvider;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * verifySession, getCookies and onRequestFailed, used throughout, come from the Dispatcher
 * hierarchy rather than from this class.
 */
public class FeedDispatcher extends Dispatcher {

    /**
     * Returns the eagerly created instance from the static field below; the private constructor
     * stops other code from making a second one.
     */
    public static FeedDispatcher getInstance() {
        return instance;
    }

    private FeedDispatcher() {
    }

    @Override
    protected void setupAPIs(boolean force) {
        // With force false an existing proxy is kept; with force true a new one is built even if
        // one exists.
        if (!force && mFitnessApi != null) {
            return;
        }

        PassportSession passportSession = RunnerAndroidApplication.getPassportSession();

        // Without a passport session the field is left as it was, so a forced rebuild keeps the
        // old proxy and a first setup leaves it null.
        if (passportSession == null) {
            return;
        }

        // The session cookies are bound when the proxy is created, so a changed session only
        // reaches requests after setupAPIs rebuilds the proxy.
        mFitnessApi = RestClient.createService(FitnessApi.class, getCookies(passportSession));
    }

    @Override
    protected void clearAPIs() {
        // Once this is null, the next setupAPIs call builds a new proxy even with force false,
        // because the early return needs a non-null field.
        mFitnessApi = null;
    }

    /**
     * First page only: no user id and no boundary are set, so the callback reports author id 0.
     */
    public void getPostsForMe(int maxResults) {
        UserPostsRequest userPostsRequest = new UserPostsRequest();
        userPostsRequest.setMaxResults(maxResults);

        callGetPostsForMe(userPostsRequest, null);
    }

    /**
     * Paging form: heightLevel is sent as the boundary post id and dateTime as the boundary date,
     * and descending order is requested, which the first-page form leaves unset.
     */
    public void getPostsForMe(int maxResults,long heightLevel,Date dateTime) {
        UserPostsRequest userPostsRequest = new UserPostsRequest();
        userPostsRequest.setMaxResults(maxResults);
        userPostsRequest.setBoundaryPostId(heightLevel);
        userPostsRequest.setBoundaryDateTime(dateTime);
        userPostsRequest.setDescending(true);

        callGetPostsForMe(userPostsRequest, null);
    }

    public void getCommunityFeed(int maxResults) {
        // Passes null visibility and a null tag, so the CommunityFeedEvent carries a null tag.
        getCommunityFeed(maxResults,null,null);
    }
    public void getCommunityFeed(int maxResults,String visibility, String requestedTag) {
        UserPostsRequest userPostsRequest = new UserPostsRequest();
        userPostsRequest.setMaxResults(maxResults);
        userPostsRequest.setVisibility(visibility);

        // requestedTag is not put into the request; the callback captures it and hands it back
        // unchanged in CommunityFeedEvent, so a listener can match the result to its request.
        callGetCommunityFeed(userPostsRequest, requestedTag);
    }
    public void getCommunityFeed(int maxResults,long heightLevel,Date dateTime) {
        getCommunityFeed(maxResults,heightLevel,dateTime,null,null);
    }
    /**
     * Same boundary fields as the other paging overloads, with visibility added to the request.
     */
    public void getCommunityFeed(int maxResults,long heightLevel,Date dateTime,String visibility,String requestedTag) {
        UserPostsRequest userPostsRequest = new UserPostsRequest();
        userPostsRequest.setMaxResults(maxResults);
        userPostsRequest.setBoundaryPostId(heightLevel);
        userPostsRequest.setBoundaryDateTime(dateTime);
        userPostsRequest.setDescending(true);
        userPostsRequest.setVisibility(visibility);

        callGetCommunityFeed(userPostsRequest, requestedTag);
    }

    /**
     * Get most recent {@code maxResults} posts of specified {@code userId}
     */
    public void getPostsByAuthor(long userId, int maxResults) {
        // Delegates with a null tag, which AuthorFeedEvent then carries.
        getPostsByAuthor(userId,maxResults,null);
    }
    public void getPostsByAuthor(long userId, int maxResults,String requestedTag) {
        UserPostsRequest userPostsRequest = new UserPostsRequest();
        userPostsRequest.setMaxResults(maxResults);
        userPostsRequest.setUserId(userId);

        // Sent through callGetPostsForMe, so the userId set here comes back as the author id of
        // AuthorFeedEvent.
        callGetPostsForMe(userPostsRequest, requestedTag);
    }
    public void getPostsByAuthor(long userId, int maxResults,long heightLevel,Date dateTime) {
        getPostsByAuthor(userId, maxResults, heightLevel, dateTime,null);

    }
    /**
     * The boundary date and post id go in the same fields as the community paging form, and the
     * results are requested in descending order.
     */
    public void getPostsByAuthor(long userId, int maxResults,long heightLevel,Date dateTime,String requestedTag) {
        UserPostsRequest userPostsRequest = new UserPostsRequest();
        userPostsRequest.setMaxResults(maxResults);
        userPostsRequest.setUserId(userId);
        userPostsRequest.setBoundaryDateTime(dateTime);
        userPostsRequest.setBoundaryPostId(heightLevel);
        userPostsRequest.setDescending(true);

        callGetPostsForMe(userPostsRequest, requestedTag);

    }

    /**
     * Shared by getUserSummary and getMySummary; the two differ only in whether the request
     * carries a user id.
     */
    private void callGetUserSummary(UserIdRequest request) {
        if (!verifySession("/getUserSummary")) {
            return;
        }

        // Read before the asynchronous call so the callback can name the user; it is a boxed Long
        // and may be null.
        final Long uid = request.getUserId();

        mFitnessApi.getUserSummary(request, new Callback<RestResponse<UserSummaryResults>>() {
            @Override
            public void success(RestResponse<UserSummaryResults> UserSummaryApiResponse, Response response) {

                // A null response or null results count as failure; a null response is reported
                // with an empty error string.
                if (UserSummaryApiResponse == null || !UserSummaryApiResponse.isSuccess() || UserSummaryApiResponse.getResults() == null
                        || UserSummaryApiResponse.getResults().getUserSummary() == null) {
                    RunnerResponseFailedResultException th = new RunnerResponseFailedResultException(UserSummaryApiResponse == null ? "" : UserSummaryApiResponse.getErrorString());
                    onRequestFailed("/getUserSummary", th);
                    return;
                }

                UserSummary userSummary = UserSummaryApiResponse.getResults().getUserSummary();

                // The API UserSummary is wrapped in the app model type; a null id is reported as
                // 0, for example a request whose getUserId() returns null.
                onReceiveUserSummary(new com.pelvivio.aps.runner.model.data.feed.UserSummary(userSummary), (uid == null ? 0 : uid));

            }

            @Override
            public void failure(RetrofitError error) {
                // Transport and HTTP errors are turned into a RunnerServerException, with null as
                // the second argument, before being reported.
                onRequestFailed("/getUserSummary", RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    /**
     * Serves getPostsForMe and every getPostsByAuthor overload; all of them report under the
     * "/getPostsByAuthor" label and deliver through onReceivePostByAuthor.
     */
    private void callGetPostsForMe(UserPostsRequest request, final String requestedTag) {

        if (!verifySession("/getPostsByAuthor")) {
            return;
        }

        final Long uid = request.getUserId();

        mFitnessApi.getPostsByUserId(request, new Callback<RestResponse<PostsResults>>() {
            @Override
            public void success(RestResponse<PostsResults> postsRestResponse, Response response) {

                // Only a successful response with non-null results and non-null feed results goes
                // on; an unsuccessful response is reported with its own error string.
                if (postsRestResponse == null || !postsRestResponse.isSuccess() || postsRestResponse.getResults() == null
                        || postsRestResponse.getResults().getFeedResults() == null) {
                    RunnerResponseFailedResultException th = new RunnerResponseFailedResultException(postsRestResponse == null ? "" : postsRestResponse.getErrorString());
                    onRequestFailed("/getPostsByAuthor", th);
                    return;
                }

                List<Post> posts = postsRestResponse.getResults().getFeedResults().getResults();
                List<com.pelvivio.aps.runner.model.data.feed.Post> results = new ArrayList<>();
                // A null list inside the feed results is not a failure; an AuthorFeedEvent with an
                // empty list is posted instead.
                if (posts != null) {
                    for (Post post : posts) {
                        results.add(new com.pelvivio.aps.runner.model.data.feed.Post(post));
                    }
                }

                // hasAuthorId is passed as true in every case, even when uid was null and became
                // 0, as it does for getPostsForMe.
                onReceivePostByAuthor(results, (uid == null ? 0 : uid), true,requestedTag);
            }

            @Override
            public void failure(RetrofitError error) {
                onRequestFailed("/getPostsByAuthor", RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    /**
     * The given id is later echoed as the userId of UserSummaryEvent.
     */
    public void getUserSummary(long userId) {
        UserIdRequest request = new UserIdRequest();
        request.setUserId(userId);

        callGetUserSummary(request);
    }

    public void getMySummary() {
        // No user id is set on this request.
        UserIdRequest request = new UserIdRequest();

        callGetUserSummary(request);
    }

    /**
     * Public hook reached from the getUserSummary callback; it does nothing but post the event.
     */
    public void onReceiveUserSummary(com.pelvivio.aps.runner.model.data.feed.UserSummary userSummary, long userId) {
        UserSummaryEvent.post(userSummary, userId);
    }

    /**
     * append is used as a file path; if no file exists there, the method returns with no request,
     * no event and no onRequestFailed call.
     */
    public void uploadAvatar(String append) {

        if (!verifySession("/uploadUserAvatar")) {
            return;
        }

        File file = new File(append);
        if (!file.exists()) {
            return;
        }

        String fileName = file.getName();
        // The MIME type is looked up from the file name's extension in the JDK's file name map.
        String mimeType = URLConnection.getFileNameMap().getContentTypeFor(fileName);
        TypedFile typedFile = new TypedFile(mimeType,file);


        // Unlike the other calls, this response is not a RestResponse, so only isSuccess is
        // checked and no error string is read.
        mFitnessApi.uploadAvatar(3,AppContextProvider.getConfigValue(),fileName,typedFile,new Callback<UploadAvatarResults>() {
            @Override
            public void success(UploadAvatarResults appApiResponse, Response response) {

                if (appApiResponse == null || !appApiResponse.isSuccess()) {
                    // A fixed message is used because this response type gives no error string
                    // here.
                    RunnerResponseFailedResultException th = new RunnerResponseFailedResultException("Service error");
                    onRequestFailed("/uploadUserAvatar", th);
                    return;
                }
                // On success no data is delivered; onAvatarUploaded asks listeners to refresh
                // instead.
                onAvatarUploaded();
            }

            @Override
            public void failure(RetrofitError error) {
                onRequestFailed("/uploadUserAvatar", RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });

    }

    public void onAvatarUploaded() {
        RefreshRequestedEvent.post();
    }

    public void syncRecentActivity() {
        if (!verifySession("/getRecentActivity")) {
            return;
        }

        // Sent with no fields set here.
        FitnessRequest appApiRequestWrapper = new FitnessRequest();

        mFitnessApi.getRecentActivities(appApiRequestWrapper, new Callback<RestResponse<RecentActivitiesResults>>() {
            @Override
            public void success(RestResponse<RecentActivitiesResults> restResponse, Response response) {

                if (restResponse == null || !restResponse.isSuccess() || restResponse.getResults() == null
                        || restResponse.getResults().getRecentActivities() == null) {
                    RunnerResponseFailedResultException th = new RunnerResponseFailedResultException(restResponse == null ? "" : restResponse.getErrorString());
                    onRequestFailed("/getRecentActivity", th);
                    return;
                }

                // A null getRecentActivities() is treated as a failure by the check above.
                List<RecentActivity> result = restResponse.getResults().getRecentActivities().getActivityList();
                List<News> results = new ArrayList<>();

                // A null or empty activity list posts an empty list rather than a failure; each
                // RecentActivity becomes one News.
                if (result != null && result.size() > 0) {
                    for (RecentActivity res : result) {
                        results.add(new News(res));
                    }
                }

                onReceivedRecentActivity(results);
            }

            @Override
            public void failure(RetrofitError error) {
                // The raw RetrofitError is logged before it is converted and reported.
                Log.e(LOGTAG, "RetrofitError", error);
                onRequestFailed("/getRecentActivity", RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    public void onReceivedRecentActivity(List<News> results) {
        // Public hook reached from the syncRecentActivity callback.
        RecentActivitiesChangedEvent.post(results);
    }

    public void onReceiveCommunityFeed(List<com.pelvivio.aps.runner.model.data.feed.Post> results,String requestTag) {
        // requestTag is whatever the caller passed to getCommunityFeed, possibly null.
        CommunityFeedEvent.post(results,requestTag);
    }

    /**
     * The response check also covers getFeedResults(); null feed results go to
     * onRequestFailed.
     */
    private void callGetCommunityFeed(UserPostsRequest request,final String requestTag) {
        // Returns silently when the session check fails, so no event or failure is posted for the
        // request.
        if (!verifySession("/getCommunityFeed")) {
            return;
        }

        mFitnessApi.getCommunityFeed(request, new Callback<RestResponse<PostsResults>>() {
            @Override
            public void success(RestResponse<PostsResults> postsRestResponse, Response response) {

                if (postsRestResponse == null || !postsRestResponse.isSuccess() || postsRestResponse.getResults() == null
                        || postsRestResponse.getResults().getFeedResults() == null) {
                    RunnerResponseFailedResultException th = new RunnerResponseFailedResultException(postsRestResponse == null ? "" : postsRestResponse.getErrorString());
                    onRequestFailed("/getCommunityFeed", th);
                    return;
                }

                List<Post> result = postsRestResponse.getResults().getFeedResults().getResults();
                List<com.pelvivio.aps.runner.model.data.feed.Post> results = new ArrayList<>();

                // A null or empty post list still produces a CommunityFeedEvent, with an empty
                // list.
                if (result != null && result.size() > 0) {
                    for (Post res : result) {
                        results.add(new com.pelvivio.aps.runner.model.data.feed.Post(res));
                    }
                }

                onReceiveCommunityFeed(results,requestTag);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(LOGTAG, "RetrofitError", error);
                onRequestFailed("/getCommunityFeed", RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    public void getPostDetails(long postId) {
        // The session is checked before the request is built, unlike the list methods, which build
        // the request before the check.
        if (!verifySession("/getPostDetails")) {
            return;
        }
        PostIdRequest request = new PostIdRequest();
        request.setPostId(postId);

        mFitnessApi.getPostDetails(request, new Callback<RestResponse<PostResults>>() {
            @Override
            public void success(RestResponse<PostResults> postDetailsRestResponse, Response response) {
                // A successful response with null post details is reported as a failure, so
                // PostEvent never carries a post built from null.
                if (postDetailsRestResponse == null || !postDetailsRestResponse.isSuccess() || postDetailsRestResponse.getResults() == null
                        || postDetailsRestResponse.getResults().getPostDetails() == null) {
                    RunnerResponseFailedResultException th = new RunnerResponseFailedResultException(postDetailsRestResponse == null ? "" : postDetailsRestResponse.getErrorString());
                    onRequestFailed("/getPostDetails", th);
                    return;
                }

                Post post = postDetailsRestResponse.getResults().getPostDetails();
                onReceivePostDetails(new com.pelvivio.aps.runner.model.data.feed.Post(post));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                RunnerServerException exception = RunnerServerException.buildExceptionFormRetrofitError(retrofitError, null);
                onRequestFailed("/getPostDetails", exception);
            }
        });
    }

    public void onReceivePostDetails(com.pelvivio.aps.runner.model.data.feed.Post post) {
        PostEvent.post(post);
    }

    /**
     * hasAuthorId and authorId pass straight into AuthorFeedEvent; this class always calls it with
     * hasAuthorId true.
     */
    public void onReceivePostByAuthor(List<com.pelvivio.aps.runner.model.data.feed.Post> results,long authorId,boolean hasAuthorId,String requestTag) {
        AuthorFeedEvent.post(results, authorId,hasAuthorId,requestTag);
    }

    /**
     * Used only by the two failure callbacks that log the RetrofitError.
     */
    private static final String LOGTAG = "FeedDispatcher";

    /**
     * Built by setupAPIs from the session cookies and set to null by clearAPIs; null while no
     * passport session has been seen.
     */
    private FitnessApi mFitnessApi;
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static FeedDispatcher instance = new FeedDispatcher();

    public void deletePost(long postID) {
        if (!verifySession("/deletePosts")) {
            return;
        }
        // The delete endpoint takes a list of ids, so the single id is wrapped in a one-element
        // list.
        PostIdsRequest request = new PostIdsRequest();
        List<Long> ids = new ArrayList<>();
        ids.add(postID);
        request.setIds(ids);

        mFitnessApi.deletePosts(request, new Callback<RestResponse<SimpleResults>>() {
            @Override
            public void success(RestResponse<SimpleResults> activeApiResponse, Response response) {
                // Only the success flag is checked; the SimpleResults body is not read.
                if(activeApiResponse != null && activeApiResponse.isSuccess()){
                    onDeletePostsFinished();
                    return;
                }
                RunnerResponseFailedResultException th = new RunnerResponseFailedResultException(activeApiResponse==null ? "" : activeApiResponse.getErrorString());
                onRequestFailed("/deletePosts", th);

            }

            @Override
            public void failure(RetrofitError retrofitError) {
                RunnerServerException exception = RunnerServerException.buildExceptionFormRetrofitError(retrofitError, null);
                onRequestFailed("/deletePosts", exception);
            }
        });
    }

    public void onDeletePostsFinished() {
        // A finished delete asks listeners to reset rather than returning any data.
        ResetRequestedEvent.post();
    }
}
