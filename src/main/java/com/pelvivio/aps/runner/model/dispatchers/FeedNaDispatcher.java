/*
 * Sends feed reads, community feed, posts by author and post details, through a FitnessNaApi proxy
 * created without session cookies, and reports results on the same event bus as the signed-in feed
 * dispatcher. No method checks a passport session before sending, and the proxy is built by
 * onCreate or setupAPIs rather than from a session. Each public method fills a UserPostsRequest or
 * PostIdRequest, the private call runs it asynchronously, and the success callback validates the
 * RestResponse, converts API posts into app model posts and posts an event through a public hook.
 * Failures go to onRequestFailed with an endpoint label.
 */
package com.pelvivio.aps.runner.model.dispatchers;

import android.util.Log;

import com.ralnoro.consumer.spider.apis.FitnessNaApi;
import com.ralnoro.consumer.spider.apis.domain.Post;
import com.ralnoro.consumer.spider.apis.request.PostIdRequest;
import com.ralnoro.consumer.spider.apis.request.UserPostsRequest;
import com.ralnoro.consumer.spider.apis.response.PostResults;
import com.ralnoro.consumer.spider.apis.response.PostsResults;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;
import com.ralnoro.consumer.spider.rest.RestClient;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.AuthorFeedEvent;
import com.pelvivio.aps.runner.eventbus.CommunityFeedEvent;
import com.pelvivio.aps.runner.eventbus.PostEvent;
import com.pelvivio.aps.runner.exception.response.RunnerResponseFailedResultException;
import com.pelvivio.aps.runner.exception.server.RunnerServerException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeedNaDispatcher extends Dispatcher {

    private static final String LOGTAG = "FeedNaDispatcher";

    /**
     * Set by setupAPIs and set to null by clearAPIs; every request method dereferences it
     * directly, so it must be set before any request.
     */
    private FitnessNaApi mFitnessNaApi;
    /**
     * Eagerly created shared instance returned by getInstance; the private constructor prevents
     * others.
     */
    private static FeedNaDispatcher instance = new FeedNaDispatcher();

    public static FeedNaDispatcher getInstance() {
        return instance;
    }

    private FeedNaDispatcher(){

    }

    @Override
    public void onCreate() {
        // The application instance is stored in the inherited mApp field before the proxy is
        // built.
        mApp = RunnerAndroidApplication.getInstance();
        // Forcing the setup means a proxy exists after onCreate even if one was built earlier.
        setupAPIs(true);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    protected void setupAPIs(boolean force) {
        if(!force && mFitnessNaApi != null){
            return;
        }
        // No cookies are passed, so requests carry no session.
        mFitnessNaApi = RestClient.createService(FitnessNaApi.class);
    }

    @Override
    protected void clearAPIs() {
        mFitnessNaApi = null;
    }

    public void getCommunityFeed(int maxResults) {
        // Delegates with null visibility and a null tag.
        getCommunityFeed(maxResults,null,null);
    }
    public void getCommunityFeed(int maxResults,String visibility, String requestedTag) {
        UserPostsRequest userPostsRequest = new UserPostsRequest();
        userPostsRequest.setMaxResults(maxResults);
        userPostsRequest.setVisibility(visibility);

        // requestedTag is not sent; it is returned unchanged in CommunityFeedEvent.
        callGetCommunityFeed(userPostsRequest, requestedTag);
    }
    public void getCommunityFeed(int maxResults,long heightLevel,Date dateTime) {
        getCommunityFeed(maxResults,heightLevel,dateTime,null,null);
    }
    /**
     * heightLevel becomes the boundary post id and dateTime the boundary date, with descending
     * order requested.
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
    public void getPostsByAuthor(long userId, int maxResults,String requestedTag) {
        UserPostsRequest userPostsRequest = new UserPostsRequest();
        userPostsRequest.setMaxResults(maxResults);
        userPostsRequest.setUserId(userId);

        // The userId set here comes back as the author id of AuthorFeedEvent.
        callGetPostsForUser(userPostsRequest, requestedTag);
    }

    /**
     * Paging form of the author query, with the same boundary fields and descending order as the
     * community paging form.
     */
    public void getPostsByAuthor(long userId, int maxResults,long heightLevel,Date dateTime,String requestedTag) {
        UserPostsRequest userPostsRequest = new UserPostsRequest();
        userPostsRequest.setMaxResults(maxResults);
        userPostsRequest.setUserId(userId);
        userPostsRequest.setBoundaryDateTime(dateTime);
        userPostsRequest.setBoundaryPostId(heightLevel);
        userPostsRequest.setDescending(true);

        callGetPostsForUser(userPostsRequest, requestedTag);

    }

    /**
     * No session check runs here, unlike the signed-in dispatcher.
     */
    private void callGetPostsForUser(UserPostsRequest request, final String requestedTag) {
        final Long uid = request.getUserId();

        mFitnessNaApi.getPostsByUserId(request, new Callback<RestResponse<PostsResults>>() {
            @Override
            public void success(RestResponse<PostsResults> feedRestResponse, Response response) {

                // A null feedRestResponse is reported with an empty error string.
                if(feedRestResponse == null || !feedRestResponse.isSuccess() || feedRestResponse.getResults() == null || feedRestResponse.getResults().getFeedResults() == null){
                    RunnerResponseFailedResultException th = new RunnerResponseFailedResultException(feedRestResponse == null ? "" : feedRestResponse.getErrorString());
                    onRequestFailed("/getPostsByAuthor", th);
                    return;
                }

                List<Post> posts = feedRestResponse.getResults().getFeedResults().getResults();
                List<com.pelvivio.aps.runner.model.data.feed.Post> results = new ArrayList<>();
                // A null post list yields an empty result list, not a failure.
                if(posts != null) {
                    for (Post post : posts) {
                        results.add(new com.pelvivio.aps.runner.model.data.feed.Post(post));
                    }
                }

                // hasAuthorId is always true; a null uid is reported as 0.
                onReceivePostByAuthor(results, (uid == null ? 0 : uid),true,requestedTag);
            }

            @Override
            public void failure(RetrofitError error) {
                onRequestFailed("/getPostsByAuthor", RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    /**
     * Reports under the "/getCommunityFeed" label and delivers through onReceiveCommunityFeed.
     */
    private void callGetCommunityFeed(UserPostsRequest request,final String requestTag) {

        mFitnessNaApi.getCommunityFeed(request, new Callback<RestResponse<PostsResults>>() {
            @Override
            public void success(RestResponse<PostsResults> restResponse, Response response) {

                // Null feed results are reported as a failure, like missing results.
                if(restResponse == null || !restResponse.isSuccess() || restResponse.getResults() == null || restResponse.getResults().getFeedResults() == null){
                    RunnerResponseFailedResultException th = new RunnerResponseFailedResultException(restResponse == null ? "" : restResponse.getErrorString());
                    onRequestFailed("/getCommunityFeed", th);
                    return;
                }

                List<Post> result = restResponse.getResults().getFeedResults().getResults();
                List<com.pelvivio.aps.runner.model.data.feed.Post> results = new ArrayList<>();

                // Null or empty lists give a CommunityFeedEvent with an empty list.
                if(result != null && result.size() > 0) {
                    for (Post res : result) {
                        results.add(new com.pelvivio.aps.runner.model.data.feed.Post(res));
                    }
                }

                onReceiveCommunityFeed(results,requestTag);
            }

            @Override
            public void failure(RetrofitError error) {
                // The RetrofitError is logged before it is converted and reported.
                Log.e(LOGTAG, "RetrofitError", error);
                onRequestFailed("/getCommunityFeed", RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    public void onReceiveCommunityFeed(List<com.pelvivio.aps.runner.model.data.feed.Post> results,String requestTag) {
        CommunityFeedEvent.post(results,requestTag);
    }

    public void getPostDetails(long postId) {
        // Built and sent without a session check.
        PostIdRequest request = new PostIdRequest();
        request.setPostId(postId);

        mFitnessNaApi.getPostDetails(request, new Callback<RestResponse<PostResults>>() {
            @Override
            public void success(RestResponse<PostResults> postDetailsRestResponse, Response response) {
                // Missing post details count as failure, so PostEvent always carries a post.
                if(postDetailsRestResponse == null || !postDetailsRestResponse.isSuccess() || postDetailsRestResponse.getResults() == null || postDetailsRestResponse.getResults().getPostDetails() == null){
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

    public void onReceivePostByAuthor(List<com.pelvivio.aps.runner.model.data.feed.Post> results,long authorId,boolean hasAuthorId,String requestTag) {
        // Called only from callGetPostsForUser, with hasAuthorId true.
        AuthorFeedEvent.post(results,authorId,hasAuthorId,requestTag);
    }
}
