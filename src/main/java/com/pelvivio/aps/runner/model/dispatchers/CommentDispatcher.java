/*
 * Posts comments and high fives, and fetches comment lists, high-five lists and per-workout
 * totals, through a FitnessApi service built from the passport session's cookies. Two addressing
 * schemes exist: postComment and postHighFive target a numeric post id, while the workout variants
 * and the sync methods target workout guid strings. Each request method checks the session and
 * sends an async call. On a successful response it converts the API's domain objects into app
 * models before an onXxx hook posts an event. Failed results and transport errors go to
 * onRequestFailed with a per-request key. syncCommentHighFiveTotals can write the totals to local
 * storage instead of posting them.
 */
package com.pelvivio.aps.runner.model.dispatchers;

import android.util.Log;

import com.ralnoro.consumer.spider.apis.FitnessApi;
import com.ralnoro.consumer.spider.apis.request.CommentCheerTotalRequest;
import com.ralnoro.consumer.spider.apis.request.CommentRequest;
import com.ralnoro.consumer.spider.apis.request.PostIdRequest;
import com.ralnoro.consumer.spider.apis.request.WorkoutCommentRequest;
import com.ralnoro.consumer.spider.apis.request.WorkoutCommentsRequest;
import com.ralnoro.consumer.spider.apis.request.WorkoutHighFiveRequest;
import com.ralnoro.consumer.spider.apis.request.WorkoutHighFivesRequest;
import com.ralnoro.consumer.spider.apis.response.CheerResults;
import com.ralnoro.consumer.spider.apis.response.CommentCheerTotalsResults;
import com.ralnoro.consumer.spider.apis.response.SimpleResults;
import com.ralnoro.consumer.spider.apis.response.WorkoutCommentsResults;
import com.ralnoro.consumer.spider.apis.response.WorkoutHighFivesResults;
import com.ralnoro.consumer.spider.rest.RestClient;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.eventbus.CommentHighFivePostEvent;
import com.pelvivio.aps.runner.eventbus.CommentsChangedEvent;
import com.pelvivio.aps.runner.eventbus.HighFiveCommentTotalsEvent;
import com.pelvivio.aps.runner.eventbus.HighFivesChangedEvent;
import com.pelvivio.aps.runner.eventbus.WorkoutCommentHighFivePostEvent;
import com.pelvivio.aps.runner.exception.response.RunnerResponseFailedResultException;
import com.pelvivio.aps.runner.exception.server.RunnerServerException;
import com.pelvivio.aps.runner.model.data.HighFiveCommentTotal;
import com.pelvivio.aps.runner.model.data.WorkoutComment;
import com.pelvivio.aps.runner.model.data.WorkoutHighFive;
import com.pelvivio.passport.data.PassportSession;

import app.runner.db.LocalDataCleaner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommentDispatcher extends Dispatcher {
    private static final String LOGTAG = "CommentDispatcher";
    /**
     * Eager singleton; mFitnessApi is shared by all callers, replaced by setupAPIs and nulled by
     * clearAPIs.
     */
    private static CommentDispatcher instance = new CommentDispatcher();
    private FitnessApi mFitnessApi;

    public static CommentDispatcher getInstance() {
        return instance;
    }

    private CommentDispatcher() {

    }

    @Override
    protected void setupAPIs(boolean force) {
        // Reuses the existing service unless forced. Without a passport session nothing changes,
        // and the field may stay null.
        if (!force && mFitnessApi != null) return;

        PassportSession accessToken = RunnerAndroidApplication.getPassportSession();

        if (accessToken == null) return;
        String cookie = Dispatcher.getCookies(accessToken);

        mFitnessApi = RestClient.createService(FitnessApi.class, cookie);
    }

    @Override
    protected void clearAPIs() {
        mFitnessApi = null;
    }

    public void postComment(final long postId, final String comment) {
        final String key = "/postComment";
        if (!verifySession(key)) return;
        // A fresh random id per call travels with the success event, so each event carries an id
        // unique to this post, even when the same post id is posted twice.
        final String actionId = UUID.randomUUID().toString();
        CommentRequest commentRequest = new CommentRequest();
        commentRequest.setMessage(comment);
        commentRequest.setPostId(postId);

        mFitnessApi.postComment(commentRequest, new Callback<RestResponse<SimpleResults>>() {
            @Override
            public void success(RestResponse<SimpleResults> simpleResultsRestResponse, Response response) {
                // Only isSuccess() is checked here, so a null results object still counts as
                // posted. The event always carries success true, because failures are reported
                // through onRequestFailed instead.
                if (simpleResultsRestResponse != null && simpleResultsRestResponse.isSuccess()) {
                    onCommentPosted(postId, comment, true, actionId);
                } else {
                    onRequestFailed(key, new RunnerResponseFailedResultException(simpleResultsRestResponse != null ? simpleResultsRestResponse.getErrorString() : null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Uses the same path string as key.
                onRequestFailed("/postComment", RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    public void postHighFive(final long postId) {
        final String key = "/postHighFive";
        if (!verifySession(key)) return;
        final String actionId = UUID.randomUUID().toString();
        PostIdRequest postIdRequest = new PostIdRequest();
        postIdRequest.setPostId(postId);

        mFitnessApi.postHighFive(postIdRequest, new Callback<RestResponse<CheerResults>>() {
            @Override
            public void success(RestResponse<CheerResults> simpleResultsRestResponse, Response response) {
                // Needs non-null results because the server's cheer total is read from them and
                // forwarded with the event.
                if (simpleResultsRestResponse != null && simpleResultsRestResponse.isSuccess() && simpleResultsRestResponse.getResults() != null) {
                    CheerResults cheerResults = simpleResultsRestResponse.getResults();
                    onHighFivePosted(postId, true, cheerResults.getTotalCheers(), actionId);
                } else {
                    onRequestFailed(key, new RunnerResponseFailedResultException(simpleResultsRestResponse != null ? simpleResultsRestResponse.getErrorString() : null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                onRequestFailed(key, RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    public void postWorkoutComment(final String postGuid, String comment) {
        final String key = "/postWorkoutComment";
        if (!verifySession(key)) return;
        // Addressed by guid rather than numeric post id, and no action id is generated for workout
        // posts.
        WorkoutCommentRequest commentRequest = new WorkoutCommentRequest();
        commentRequest.setGuid(postGuid);
        commentRequest.setMessage(comment);
        mFitnessApi.postWorkoutComment(commentRequest, new Callback<RestResponse<SimpleResults>>() {
            @Override
            public void success(RestResponse<SimpleResults> simpleResultsRestResponse, Response response) {
                // Success requires non-null results as well as isSuccess().
                if (simpleResultsRestResponse != null && simpleResultsRestResponse.isSuccess() && simpleResultsRestResponse.getResults() != null) {
                    onWorkoutCommentPosted(postGuid);
                } else {
                    onRequestFailed(key, new RunnerResponseFailedResultException(simpleResultsRestResponse != null ? simpleResultsRestResponse.getErrorString() : null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                onRequestFailed(key, RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    public void postWorkoutHighFive(final String postGuid) {
        final String key = "/postWorkoutHighFive";
        if (!verifySession(key)) return;
        WorkoutHighFiveRequest highFiveRequest = new WorkoutHighFiveRequest();
        highFiveRequest.setGuid(postGuid);
        mFitnessApi.postWorkoutHighFive(highFiveRequest, new Callback<RestResponse<SimpleResults>>() {
            @Override
            public void success(RestResponse<SimpleResults> simpleResultsRestResponse, Response response) {
                if (simpleResultsRestResponse != null && simpleResultsRestResponse.isSuccess() && simpleResultsRestResponse.getResults() != null) {
                    onWorkoutHighFivePosted(postGuid);
                } else {
                    onRequestFailed(key, new RunnerResponseFailedResultException(simpleResultsRestResponse != null ? simpleResultsRestResponse.getErrorString() : null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                onRequestFailed(key, RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    /**
     * workoutGuidList must be non-null because it is iterated directly; an empty list sends an
     * empty guid list. isDBChanged is carried into the callback and chooses how the totals are
     * delivered.
     */
    public void syncCommentHighFiveTotals(List<String> workoutGuidList, final boolean isDBChanged) {
        String key = "/getCommentHighFiveTotals";
        if (!verifySession(key)) return;
        CommentCheerTotalRequest request = new CommentCheerTotalRequest();
        List<CommentCheerTotalRequest.Guid> guidList = new ArrayList<>();
        // Wraps each guid string in the request's Guid type, keeping the caller's order.
        for (String guid : workoutGuidList) {
            guidList.add(new CommentCheerTotalRequest.Guid(guid));
        }
        request.setGuidList(guidList);
        mFitnessApi.getCommentHighFiveTotals(request, new Callback<RestResponse<CommentCheerTotalsResults>>() {
            @Override
            public void success(RestResponse<CommentCheerTotalsResults> restResponse, Response response) {
                if (restResponse != null && restResponse.isSuccess() && restResponse.getResults() != null) {
                    CommentCheerTotalsResults.CommentCheerTotals totals = restResponse.getResults().getCommentCheerTotals();
                    List<CommentCheerTotalsResults.TotalsOfWorkout> workoutList = totals.getTotalsOfWorkoutList();
                    List<HighFiveCommentTotal> highFiveCommentTotalList = new ArrayList<>();
                    // A null or empty totals list still yields an empty, non-null list, so a list
                    // is always delivered on success.
                    if (workoutList != null && workoutList.size() > 0) {
                        for (CommentCheerTotalsResults.TotalsOfWorkout workout : workoutList) {
                            HighFiveCommentTotal total = new HighFiveCommentTotal(workout);
                            highFiveCommentTotalList.add(total);

                        }
                    }
                    onReceivedCommentHighFiveTotals(highFiveCommentTotalList, isDBChanged);
                } else {
                    onRequestFailed("/getCommentHighFiveTotals", new RunnerResponseFailedResultException(restResponse != null ? restResponse.getErrorString() : null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Only this request logs the transport error before reporting it.
                Log.e(LOGTAG, "RetrofitError", error);
                onRequestFailed("/getCommentHighFiveTotals", RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    public void syncWorkoutComments(String workoutGuid) {
        final String key = "/getWorkoutComments";
        if (!verifySession(key)) return;
        WorkoutCommentsRequest commentsRequest = new WorkoutCommentsRequest();
        commentsRequest.setGuid(workoutGuid);
        // Only the first page is requested; later pages are never fetched here.
        commentsRequest.setPage(1);
        mFitnessApi.getWorkoutComments(commentsRequest, new Callback<RestResponse<WorkoutCommentsResults>>() {
            @Override
            public void success(RestResponse<WorkoutCommentsResults> results, Response response) {
                if (results != null && results.isSuccess() && results.getResults() != null) {
                    WorkoutCommentsResults wCommentsResults = results.getResults();
                    WorkoutCommentsResults.GetWorkoutComments workoutComments = wCommentsResults.getWorkoutComments();
                    List<com.ralnoro.consumer.spider.apis.domain.WorkoutComment> commentList = workoutComments.getWorkoutCommentList();
                    List<WorkoutComment> wCommentList = new ArrayList<>();
                    // A null or empty comment list still produces an empty list, so
                    // CommentsChangedEvent is posted either way.
                    if (commentList != null && commentList.size() > 0) {
                        for (com.ralnoro.consumer.spider.apis.domain.WorkoutComment spiderComment : commentList) {
                            WorkoutComment comment = new WorkoutComment(spiderComment);
                            wCommentList.add(comment);
                        }
                    }
                    onReceivedComments(wCommentList);
                } else {
                    onRequestFailed(key, new RunnerResponseFailedResultException(results != null ? results.getErrorString() : null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                onRequestFailed(key, RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    public void syncWorkoutHighFives(String workoutGuid) {
        final String key = "/getWorkoutHighFives";
        if (!verifySession(key)) return;
        WorkoutHighFivesRequest highFivesRequest = new WorkoutHighFivesRequest();
        highFivesRequest.setGuid(workoutGuid);
        // As with comments, only page 1 is requested.
        highFivesRequest.setPage(1);
        mFitnessApi.getWorkoutHighFives(highFivesRequest, new Callback<RestResponse<WorkoutHighFivesResults>>() {
            @Override
            public void success(RestResponse<WorkoutHighFivesResults> results, Response response) {
                if (results != null && results.isSuccess() && results.getResults() != null) {
                    WorkoutHighFivesResults wHighFivesResults = results.getResults();
                    WorkoutHighFivesResults.GetWorkoutHighFives workoutHighFives = wHighFivesResults.getWorkoutHighFives();
                    List<com.ralnoro.consumer.spider.apis.domain.WorkoutHighFive> highFiveList = workoutHighFives.getHighFives();
                    List<WorkoutHighFive> wHighFiveList = new ArrayList<>();
                    // A missing or empty list becomes an empty list before HighFivesChangedEvent
                    // is posted.
                    if (highFiveList != null && highFiveList.size() > 0) {
                        for (com.ralnoro.consumer.spider.apis.domain.WorkoutHighFive spiderhighFive : highFiveList) {
                            WorkoutHighFive highFive = new WorkoutHighFive(spiderhighFive);
                            wHighFiveList.add(highFive);
                        }
                    }
                    onReceivedHighFives(wHighFiveList);
                } else {
                    onRequestFailed(key, new RunnerResponseFailedResultException(results != null ? results.getErrorString() : null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                onRequestFailed(key, RunnerServerException.buildExceptionFormRetrofitError(error, null));
            }
        });
    }

    public void onCommentPosted(long postId, String comment, boolean success, String actionId) {
        // The leading true marks a comment event. onHighFivePosted passes false and a cheer total
        // instead of a message.
        CommentHighFivePostEvent.postWithMessage(true, postId, comment, success, actionId);
    }

    public void onHighFivePosted(long postId, boolean success, int total, String actionId) {
        CommentHighFivePostEvent.post(false, postId, success, total, actionId);
    }

    public void onReceivedCommentHighFiveTotals(List<HighFiveCommentTotal> highFiveCommentTotalList, boolean isDBChanged) {
        // When true, each total is written to local storage by workout guid (high-five total, then
        // comment total) and only a db-changed flag is posted. For example, totals for two guids
        // give two addPostHighFiveComment calls, then one postDbChanged(true). When false, the
        // list itself is posted and nothing is stored.
        if (isDBChanged) {
            if (highFiveCommentTotalList != null && highFiveCommentTotalList.size() > 0) {
                for (HighFiveCommentTotal total : highFiveCommentTotalList) {
                    LocalDataCleaner.addPostHighFiveComment(total.getWorkoutGuid(), total.getHighFiveTotal(), total.getCommentTotal());
                }
            }
            // Posted even when the list was empty and nothing was written.
            HighFiveCommentTotalsEvent.postDbChanged(true);
        } else {
            HighFiveCommentTotalsEvent.post(highFiveCommentTotalList);
        }

    }

    public void onReceivedComments(List<WorkoutComment> commentList) {
        CommentsChangedEvent.post(commentList);
    }

    public void onReceivedHighFives(List<WorkoutHighFive> wHighFiveList) {
        HighFivesChangedEvent.post(wHighFiveList);
    }

    public void onWorkoutCommentPosted(String postGuid) {
        UserSession.load();
        // true marks a workout comment; onWorkoutHighFivePosted posts false with the same kind of
        // guid.
        WorkoutCommentHighFivePostEvent.post(true, postGuid);
    }

    public void onWorkoutHighFivePosted(String postGuid) {
        UserSession.load();
        WorkoutCommentHighFivePostEvent.post(false, postGuid);
    }
}
