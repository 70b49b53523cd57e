/*
 * Reads and edits the signed-in user's favourite events through the events endpoint. Each
 * list-based call first reads the session cookie. If the cookie is missing, it returns an
 * Observable that fails with the MissCookieException instead of building a client. Otherwise it
 * creates a cookie-bearing EventsEndpoint, fills a request object, and hands the call and a path
 * string to the shared RequestExecutor. The single-id methods wrap the id in a one-element list
 * and delegate to the list methods.
 */
package app.remote;

import com.pelvivio.as3client.domain.Event;
import com.pelvivio.runner.dataset.retrofit.ApiClientFactory;
import com.pelvivio.runner.dataset.retrofit.endpoint.EventsEndpoint;
import com.pelvivio.runner.dataset.retrofit.exception.MissCookieException;
import com.pelvivio.runner.dataset.retrofit.request.event.FavoriteEventsIdsRequest;
import com.pelvivio.runner.dataset.retrofit.request.event.GetFavoriteEventsRequest;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import network.ErrorObservables;
import network.RequestExecutor;
import session.SessionManager;

public class FavoriteEvents {

    /**
     * startPosition and maxResults go into GetFavoriteEventsRequest unchanged; no range or sign
     * check is made here.
     */
    public Observable<List<Event>> getFavoriteEvents(int startPosition, int maxResults) {
        String token;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            // The cookie failure is delivered to the subscriber rather than thrown, so callers
            // handle it like any other request error.
            return ErrorObservables.<List<Event>>forError(e).toObservable();
        }

        EventsEndpoint endpoint = ApiClientFactory.createWithCookie(EventsEndpoint.class, token);
        GetFavoriteEventsRequest request = new GetFavoriteEventsRequest(startPosition, maxResults);
        RequestExecutor executor = RequestExecutor.getInstance();
        return executor.execute(endpoint.getFavoriteEvents(request), "/rest/fitness/getFavoriteEvents");
    }


    public Observable<Boolean> saveFavoriteEvents(List<String> eventIds) {
        String token;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            return ErrorObservables.<Boolean>forError(e).toObservable();
        }

        EventsEndpoint endpoint = ApiClientFactory.createWithCookie(EventsEndpoint.class, token);
        // The id list is handed to the request as given; this method does not check for a null or
        // empty list.
        FavoriteEventsIdsRequest request = new FavoriteEventsIdsRequest(eventIds);

        RequestExecutor executor = RequestExecutor.getInstance();
        return executor.execute(endpoint.saveFavoriteEvents(request), "/rest/fitness/saveFavoriteEvents");

    }

    /**
     * Mirrors saveFavoriteEvents step for step and differs only in calling deleteFavoriteEvents on
     * the endpoint.
     */
    public Observable<Boolean> deleteFavoriteEvents(List<String> eventIds) {
        String token;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            return ErrorObservables.<Boolean>forError(e).toObservable();
        }

        EventsEndpoint endpoint = ApiClientFactory.createWithCookie(EventsEndpoint.class, token);
        FavoriteEventsIdsRequest request = new FavoriteEventsIdsRequest(eventIds);

        RequestExecutor executor = RequestExecutor.getInstance();
        return executor.execute(endpoint.deleteFavoriteEvents(request), "/rest/fitness/saveFavoriteEvents");

    }

    /**
     * A null id still produces a one-element list [null], which saveFavoriteEvents passes on
     * without filtering.
     */
    public Observable<Boolean> saveFavoriteEvent(String id) {
        List<String> eventIds = new ArrayList<String>();
        eventIds.add(id);
        return saveFavoriteEvents(eventIds);
    }

    /**
     * Same wrapping as saveFavoriteEvent, so deleting one id costs one request carrying a
     * one-element list.
     */
    public Observable<Boolean> deleteFavoriteEvent(String id) {
        List<String> eventIds = new ArrayList<String>();
        eventIds.add(id);
        return deleteFavoriteEvents(eventIds);
    }
}
