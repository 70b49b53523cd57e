/*
 * Puts a network check in front of each favorite-event call. When offline, each method returns the
 * inherited error observable; otherwise it delegates to a fresh FavoriteEvents instance.
 */
package app.api;

import com.pelvivio.as3client.domain.Event;

import io.reactivex.Observable;
import app.remote.FavoriteEvents;

import java.util.List;

public class EventApi extends NetworkGuardedApi {
    public Observable<List<Event>> getEvents(int pageNo, int pageSize) {
        // The check runs when the method is called, not when the result is subscribed. An
        // observable returned while offline stays an error even after a reconnect.
        if (!isNetworkConnected()) {
            return networkUnavailable();
        }
        return new FavoriteEvents().getFavoriteEvents(pageNo, pageSize);
    }

    public Observable<Boolean> subscribeEvent(String eventId) {
        if (!isNetworkConnected()) {
            return networkUnavailable();
        }
        return new FavoriteEvents().saveFavoriteEvent(eventId);
    }

    public Observable<Boolean> checkEventSubscribed(String eventId) {
        if (!isNetworkConnected()) {
            return networkUnavailable();
        }
        return new FavoriteEvents().deleteFavoriteEvent(eventId);
    }
}
