/*
 * Wraps the community endpoint's connection calls: suggesting users, following, unfollowing,
 * approving follow requests, blocking, and looking users up by contacts, by a search query or by a
 * Facebook access token. Every public method follows one pattern. It reads the session cookie,
 * returns an Observable that fails with MissCookieException when the cookie is absent, builds a
 * cookie-bearing CommunityEndpoint client, fills a request object, and passes the call with its
 * path string to the shared RequestExecutor. Methods that take one user id wrap it with
 * toSingletonList, so they share MobileUsersRequest with the list-based followUsers. No state is
 * kept between calls.
 */
package app.remote;

import com.pelvivio.runner.dataset.retrofit.ApiClientFactory;
import com.pelvivio.runner.dataset.retrofit.endpoint.CommunityEndpoint;
import com.pelvivio.runner.dataset.retrofit.exception.MissCookieException;
import com.pelvivio.runner.dataset.retrofit.request.community.CommunityVersionRequest;
import com.pelvivio.runner.dataset.retrofit.request.community.ContactsRequest;
import com.pelvivio.runner.dataset.retrofit.request.community.MobileUsersRequest;
import com.pelvivio.runner.dataset.retrofit.request.community.UserAccessTokenRequest;
import com.pelvivio.runner.dataset.retrofit.request.community.UserQueryRequest;
import com.pelvivio.runner.dataset.retrofit.response.community.connections.FindUsersResults;
import com.pelvivio.runner.pojo.ContactUser;
import com.pelvivio.runner.pojo.MobileUser;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import network.ErrorObservables;
import network.RequestExecutor;
import session.SessionManager;

public class UserConnections {

    /**
     * Builds a new mutable one-element list; for example, 42L becomes [42], and a null id becomes
     * [null], which is passed on unchecked.
     */
    private List<Long> toSingletonList(Long userId) {
        List<Long> list2 = new ArrayList<Long>();
        list2.add(userId);
        return list2;
    }

    /**
     * Asks for users suggested as connections; the request is a fresh CommunityVersionRequest with
     * no fields set here.
     */
    public Observable<FindUsersResults.FindedUsers> findConnections() {
        String token;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            // As in every method of this class, a missing cookie becomes an error-emitting
            // Observable and no endpoint client is created.
            return ErrorObservables.<FindUsersResults.FindedUsers>forError(e).toObservable();
        }

        CommunityEndpoint endpoint = ApiClientFactory.createWithCookie(CommunityEndpoint.class, token);
        CommunityVersionRequest request = new CommunityVersionRequest();
        RequestExecutor executor = RequestExecutor.getInstance();
        // Uses executeWithFlag with true, as AppInfoService does, instead of execute; the effect
        // of the flag is decided inside RequestExecutor.
        return executor.executeWithFlag(endpoint.findUsersForConnections(request), true, "/fitness/findUsersForConnections");
    }

    /**
     * Follows several users in one request: extractUserIds reduces the MobileUser list to its ids,
     * so users with ids 3 and 7 send [3, 7].
     */
    public Observable<Boolean> followUsers(List<MobileUser> list) {
        String token;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            return ErrorObservables.<Boolean>forError(e).toObservable();
        }

        CommunityEndpoint endpoint = ApiClientFactory.createWithCookie(CommunityEndpoint.class, token);
        MobileUsersRequest request = new MobileUsersRequest();
        request.setMobileUserIdList(extractUserIds(list));

        RequestExecutor executor = RequestExecutor.getInstance();
        return executor.execute(endpoint.followUsers(request), "/fitness/followUsers");

    }

    /**
     * Single-user form of followUsers, using the same endpoint method and path with the id wrapped
     * by toSingletonList.
     */
    public Observable<Boolean> followUser(Long userId) {
        String token;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            return ErrorObservables.<Boolean>forError(e).toObservable();
        }

        CommunityEndpoint endpoint = ApiClientFactory.createWithCookie(CommunityEndpoint.class, token);
        MobileUsersRequest request = new MobileUsersRequest();
        request.setMobileUserIdList(toSingletonList(userId));

        RequestExecutor executor = RequestExecutor.getInstance();
        return executor.execute(endpoint.followUsers(request), "/fitness/followUsers");
    }

    /**
     * unfollowUser, approveFollowRequests and blockUser each send a one-id MobileUsersRequest and
     * differ only in the endpoint method and path string.
     */
    public Observable<Boolean> unfollowUser(Long userId) {
        String token;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            return ErrorObservables.<Boolean>forError(e).toObservable();
        }

        CommunityEndpoint endpoint = ApiClientFactory.createWithCookie(CommunityEndpoint.class, token);
        MobileUsersRequest request = new MobileUsersRequest();
        request.setMobileUserIdList(toSingletonList(userId));

        RequestExecutor executor = RequestExecutor.getInstance();
        return executor.execute(endpoint.unfollowUsers(request), "/fitness/unfollowUsers");
    }

    /**
     * The id identifies the user whose follow request is approved; one call approves exactly one
     * user.
     */
    public Observable<Boolean> approveFollowRequests(Long userId) {
        String token;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            return ErrorObservables.<Boolean>forError(e).toObservable();
        }
        CommunityEndpoint endpoint = ApiClientFactory.createWithCookie(CommunityEndpoint.class, token);
        MobileUsersRequest request = new MobileUsersRequest();
        request.setMobileUserIdList(toSingletonList(userId));

        RequestExecutor executor = RequestExecutor.getInstance();
        return executor.execute(endpoint.approveFollowRequests(request), "/fitness/approveFollowRequests");

    }

    /**
     * Copies each user's id in list order and keeps duplicates. An empty list gives an empty id
     * list, a null list throws NullPointerException in the loop, and a null element throws when
     * getUserId is called.
     */
    private List<Long> extractUserIds(List<MobileUser> list) {
        List<Long> list2 = new ArrayList<Long>();
        for (MobileUser user : list) {
            list2.add(user.getUserId());
        }
        return list2;
    }

    /**
     * Blocks one user through the endpoint's list-based blockUsers call, wrapping the id with
     * toSingletonList.
     */
    public Observable<Boolean> blockUser(Long userId) {
        String token;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            return ErrorObservables.<Boolean>forError(e).toObservable();
        }
        CommunityEndpoint endpoint = ApiClientFactory.createWithCookie(CommunityEndpoint.class, token);
        MobileUsersRequest request = new MobileUsersRequest();
        request.setMobileUserIdList(toSingletonList(userId));

        RequestExecutor executor = RequestExecutor.getInstance();
        return executor.execute(endpoint.blockUsers(request), "/fitness/blockUsers");
    }

    /**
     * Passes the caller's contact list into ContactsRequest unchanged, and the reply is emitted as
     * a list of ContactUser values.
     */
    public Observable<List<ContactUser>> findUsersByContacts(List<ContactsRequest.Contact> contacts) {
        String token;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            return ErrorObservables.<List<ContactUser>>forError(e).toObservable();
        }
        CommunityEndpoint endpoint = ApiClientFactory.createWithCookie(CommunityEndpoint.class, token);
        ContactsRequest request = new ContactsRequest();
        request.setContacts(contacts);

        RequestExecutor executor = RequestExecutor.getInstance();
        return executor.execute(endpoint.findUsersByContacts(request), "/fitness/findUsersByContacts");
    }

    /**
     * The query string is sent as given, with no trimming or empty check, and matching users come
     * back as MobileUser values.
     */
    public Observable<List<MobileUser>> searchUsers(String query) {
        String token;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            return ErrorObservables.<List<MobileUser>>forError(e).toObservable();
        }

        CommunityEndpoint endpoint = ApiClientFactory.createWithCookie(CommunityEndpoint.class, token);
        UserQueryRequest request = new UserQueryRequest();
        request.setQuery(query);

        RequestExecutor executor = RequestExecutor.getInstance();
        return executor.execute(endpoint.searchUsersForConnections(request), "/fitness/userSearch");
    }

    /**
     * accessToken is the caller-supplied Facebook token sent in the request body; it is separate
     * from the session cookie used to build the client.
     */
    public Observable<List<MobileUser>> findUsersByFacebook(String accessToken) {
        String token;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            return ErrorObservables.<List<MobileUser>>forError(e).toObservable();
        }

        CommunityEndpoint endpoint = ApiClientFactory.createWithCookie(CommunityEndpoint.class, token);
        UserAccessTokenRequest request = new UserAccessTokenRequest();
        request.setAccessToken(accessToken);

        RequestExecutor executor = RequestExecutor.getInstance();
        return executor.execute(endpoint.findUsersByFacebook(request), "/fitness/findUsersByFacebook");
    }
}
