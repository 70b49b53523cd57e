/*
 * Wraps the community endpoints as RxJava observables: user summary, recent activity, and creating
 * posts that carry a file part. Each call reads the session cookie, turns a missing cookie into an
 * error observable, builds a cookie-bearing CommunityEndpoint client, and runs the call through
 * the shared request executor. The three share methods are thin wrappers that pass a fixed tag as
 * createPost's last argument. createPost validates its arguments before it reads the session.
 */
package app.remote;

import com.pelvivio.runner.dataset.retrofit.ApiClientFactory;
import com.pelvivio.runner.dataset.retrofit.endpoint.CommunityEndpoint;
import com.pelvivio.runner.dataset.retrofit.exception.MissCookieException;
import com.pelvivio.runner.dataset.retrofit.request.community.CommunityVersionRequest;
import com.pelvivio.runner.dataset.retrofit.request.community.UserIdRequest;
import com.pelvivio.runner.pojo.CommunityShareOption;
import com.ralnoro.consumer.spider.apis.domain.RecentActivity;
import com.ralnoro.consumer.spider.apis.domain.UserSummary;

import io.reactivex.Observable;

import java.util.List;
import java.util.MissingFormatArgumentException;

import network.ErrorObservables;
import network.RequestExecutor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import session.SessionManager;

public class CommunityService {
    /**
     * get user summery
     */
    public Observable<UserSummary> getUserSummary(long userId) {
        String token = null;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            return ErrorObservables.<UserSummary>forError(e).toObservable();
        }

        CommunityEndpoint endpoint = ApiClientFactory.createWithCookie(CommunityEndpoint.class, token);
        UserIdRequest userIdRequest = new UserIdRequest();
        // A non-positive id leaves the user id unset, so 0 or -1 sends the request without an id.
        if (userId > 0) {
            userIdRequest.setUserId(userId);
        }

        return RequestExecutor.getInstance().execute(endpoint.getUserSummary(userIdRequest), "/rest/fitness/getCommentHighFiveTotals");
    }

    /**
     * retrieve recent activities
     */
    public Observable<List<RecentActivity>> getRecentActivities() {
        String token = null;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            return ErrorObservables.<List<RecentActivity>>forError(e).toObservable();
        }

        CommunityEndpoint endpoint = ApiClientFactory.createWithCookie(CommunityEndpoint.class, token);
        // Sent with the request's default field values, since nothing is set on it here.
        CommunityVersionRequest request = new CommunityVersionRequest();
        return RequestExecutor.getInstance().execute(endpoint.getRecentActivities(request), "/rest/fitness/getRecentActivity");
    }

    /**
     * share badge to community
     */
    public Observable<Boolean> shareBadge(MultipartBody.Part filePart, String description,
            CommunityShareOption shareOption) {
        // Passes the fixed tag BADGE as createPost's programId argument; the other share methods
        // do the same with their own tags.
        return createPost(filePart, description, shareOption, "BADGE");
    }

    /**
     * share work out complete to community
     */
    public Observable<Boolean> shareWorkoutComplete(MultipartBody.Part filePart, String description,
            CommunityShareOption shareOption) {
        return createPost(filePart, description, shareOption, "WORKOUT_COMPLETE");
    }

    /**
     * share program complete to the community
     */
    public Observable<Boolean> shareProgramComplete(MultipartBody.Part filePart, String description,
            CommunityShareOption shareOption) {
        return createPost(filePart, description, shareOption, "PROGRAM_COMPLETE");
    }

    /**
     * A null for any of the four arguments fails fast with a MissingFormatArgumentException in an
     * error observable. This happens before the cookie is read or any body is built.
     */
    public Observable<Boolean> createPost(MultipartBody.Part filePart, String description,
            CommunityShareOption shareOption, String programId) {
        boolean validation = filePart != null && description != null &&
                shareOption != null && programId != null;
        if (!validation) {
            MissingFormatArgumentException missingFormatArgumentException = new MissingFormatArgumentException(
                    "Miss filed");
            return ErrorObservables.<Boolean>forError(missingFormatArgumentException).toObservable();
        }

        String token = null;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            return ErrorObservables.<Boolean>forError(e).toObservable();
        }

        // Each text field becomes its own text/plain multipart body. The share option is sent as
        // its enum constant name, so renaming a constant changes what the server receives.
        RequestBody descriptionReqBody = RequestBody.create(MediaType.parse("text/plain"), description);
        RequestBody shareOptionReqBody = RequestBody.create(MediaType.parse("text/plain"), shareOption.name());
        RequestBody programIdReqBody = RequestBody.create(MediaType.parse("text/plain"), programId);
        CommunityEndpoint endpoint = ApiClientFactory.createWithCookie(CommunityEndpoint.class, token);
        return RequestExecutor.getInstance().execute(endpoint.createPost(filePart, descriptionReqBody,
                shareOptionReqBody, programIdReqBody), "/rest/fitness/getCommentHighFiveTotals");
    }
}
