/*
 * Exposes the badge and event-count endpoints as RxJava observables. Each builds its call by
 * reading the session cookie, creating a cookie-bearing BadgeEndpoint client, and running the call
 * through the shared request executor. A missing cookie becomes an error observable rather than a
 * thrown exception. The three event counters differ only in which CountEventRequest factory they
 * call, and they share one private helper for the network call.
 */
package app.remote;

import com.pelvivio.runner.dataset.badge.Badge;
import com.pelvivio.runner.dataset.badge.ServerBadgeMapper;
import com.pelvivio.runner.dataset.retrofit.ApiClientFactory;
import com.pelvivio.runner.dataset.retrofit.endpoint.BadgeEndpoint;
import com.pelvivio.runner.dataset.retrofit.exception.MissCookieException;
import com.pelvivio.runner.dataset.retrofit.request.PersonIdRequest;
import com.pelvivio.runner.dataset.retrofit.request.badge.AddBadgesRequest;
import com.pelvivio.runner.dataset.retrofit.request.badge.CountEventRequest;
import com.pelvivio.runner.pojo.ServerBadge;

import io.reactivex.Observable;

import java.util.List;

import network.ErrorObservables;
import network.RequestExecutor;
import session.SessionManager;

public class BadgeService {
    /**
     * retrieve the current user's badges from server
     */
    public Observable<List<ServerBadge>> getAllBadges() {
        // Null selects the current session user in getUserBadges, so no person id is sent.
        return getUserBadges(null);
    }

    /**
     * retrieve user badge
     */
    public Observable<List<ServerBadge>> getUserBadges(Long personId) {
        String token = null;
        Long userId = null;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
            // The user id is read in the same try block as the cookie, after it.
            userId = SessionManager.getInstance().getSession().getUserId();
        } catch (MissCookieException e) {
            return ErrorObservables.<List<ServerBadge>>forError(e).toObservable();
        }

        // True for a null id or one equal to the session user's id. When personId is non-null,
        // userId is unboxed, so the session must supply a non-null user id.
        boolean currentPersonId = personId == null || personId.longValue() == userId.longValue();
        BadgeEndpoint endpoint = ApiClientFactory.createWithCookie(BadgeEndpoint.class, token);
        PersonIdRequest request = new PersonIdRequest();
        // Only another person's id is sent. For the current user, mobilePersonId is left unset on
        // the request.
        if (!currentPersonId) {
            request.setMobilePersonId(personId.toString());
        }

        return RequestExecutor.getInstance().execute(endpoint.getUserBadges(request), "/rest/fitness/getUserBadges");
    }

    /**
     * save user badges to server
     */
    public Observable<Boolean> saveUserBadges(List<Badge> badges) {
        // A null or empty list succeeds at once with true. It makes no network call and does not
        // read the session cookie.
        if (badges == null || badges.isEmpty()) {
            return Observable.just(true);
        }

        String token = null;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            return ErrorObservables.<Boolean>forError(e).toObservable();
        }

        BadgeEndpoint endpoint = ApiClientFactory.createWithCookie(BadgeEndpoint.class, token);
        AddBadgesRequest request = new AddBadgesRequest();
        // Local Badge objects are converted to the server representation by ServerBadgeMapper
        // before sending.
        request.setBadges(ServerBadgeMapper.toServerBadges(badges));
        return RequestExecutor.getInstance().execute(endpoint.saveUserBadges(request), "/rest/fitness/saveUserBadges");
    }

    public Observable<Integer> countViewEvent(String eventId) {
        CountEventRequest countEventRequest = CountEventRequest.eventViewRequest(eventId);
        return countEventActions(countEventRequest);
    }

    public Observable<Integer> countRegisterEvent(String eventId) {
        CountEventRequest countEventRequest = CountEventRequest.eventRegisterRequest(eventId);
        return countEventActions(countEventRequest);
    }

    public Observable<Integer> countShareEvent(String eventId) {
        CountEventRequest countEventRequest = CountEventRequest.eventShareRequest(eventId);
        return countEventActions(countEventRequest);
    }

    /**
     * Shared by the three counters: it adds the cookie and executor steps around whichever request
     * they built.
     */
    private Observable<Integer> countEventActions(CountEventRequest countEventRequest) {
        String token = null;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            return ErrorObservables.<Integer>forError(e).toObservable();
        }

        BadgeEndpoint endpoint = ApiClientFactory.createWithCookie(BadgeEndpoint.class, token);
        return RequestExecutor.getInstance().execute(endpoint.countEventActions(countEventRequest), "/rest/fitness/countEventActions");
    }
}
