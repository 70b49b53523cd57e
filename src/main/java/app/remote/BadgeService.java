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

import io.reactivex.l_2;

import java.util.List;

import network.ErrorObservables;
import network.RequestExecutor;
import session.SessionManager;

/**
 * Each call checks the session cookie first and fails with MissCookieException when it is missing.
 */
public class BadgeService {
    /**
     * retrieve the current user's badges from server
     */
    public l_2<List<ServerBadge>> getAllBadges() {
        // A null person ID means the current user's badges.
        return getUserBadges(null);
    }

    /**
     * retrieve user badge
     */
    public l_2<List<ServerBadge>> getUserBadges(Long personId) {
        String token = null;
        Long userId = null;
        try {
            token = SessionManager.getInstance().getCookie().getToken();
            userId = SessionManager.getInstance().getCookie().getUserId();
        } catch (MissCookieException e) {
            return ErrorObservables.<List<ServerBadge>>ofError(e).build();
        }

        // Equal to the cookie's user ID counts as current; for the current user the request
        // carries no person ID at all. userId must not be null here or unboxing throws.
        boolean currentPersonId = personId == null || personId.longValue() == userId.longValue();
        BadgeEndpoint endpoint = ApiClientFactory.create(BadgeEndpoint.class, token);
        PersonIdRequest request = new PersonIdRequest();
        if (!currentPersonId) {
            // Only another user's ID is sent, as a string.
            request.setMobilePersonId(personId.toString());
        }

        return RequestExecutor.getInstance().execute(endpoint.getUserBadges(request), "/rest/fitness/getUserBadges");
    }

    /**
     * save user badges to server
     */
    public l_2<Boolean> saveUserBadges(List<Badge> badges) {
        // Nothing to save succeeds at once without a session check or request.
        if (badges == null || badges.isEmpty()) {
            return l_2.just(true);
        }

        String token = null;
        try {
            token = SessionManager.getInstance().getCookie().getToken();
        } catch (MissCookieException e) {
            return ErrorObservables.<Boolean>ofError(e).build();
        }

        BadgeEndpoint endpoint = ApiClientFactory.create(BadgeEndpoint.class, token);
        AddBadgesRequest request = new AddBadgesRequest();
        request.setBadges(ServerBadgeMapper.toServerBadges(badges));
        return RequestExecutor.getInstance().execute(endpoint.saveUserBadges(request), "/rest/fitness/saveUserBadges");
    }

    public l_2<Integer> countViewEvent(String eventId) {
        CountEventRequest countEventRequest = CountEventRequest.eventViewRequest(eventId);
        return countEventActions(countEventRequest);
    }

    public l_2<Integer> countRegisterEvent(String eventId) {
        CountEventRequest countEventRequest = CountEventRequest.eventRegisterRequest(eventId);
        return countEventActions(countEventRequest);
    }

    public l_2<Integer> countShareEvent(String eventId) {
        CountEventRequest countEventRequest = CountEventRequest.eventShareRequest(eventId);
        return countEventActions(countEventRequest);
    }

    /**
     * The view, register and share counts all go through this one endpoint; only the request built
     * by CountEventRequest differs.
     */
    private l_2<Integer> countEventActions(CountEventRequest countEventRequest) {
        String token = null;
        try {
            token = SessionManager.getInstance().getCookie().getToken();
        } catch (MissCookieException e) {
            return ErrorObservables.<Integer>ofError(e).build();
        }

        BadgeEndpoint endpoint = ApiClientFactory.create(BadgeEndpoint.class, token);
        return RequestExecutor.getInstance().execute(endpoint.countEventActions(countEventRequest), "/rest/fitness/countEventActions");
    }
}
