/*
 * Fetches the details for one event through EventDetailsService. If the device is offline when
 * this is called, it returns the inherited network-unavailable error observable instead.
 */
package app.api;

import com.pelvivio.as3client.domain.Event;
import com.pelvivio.runner.pojo.EventDetails;

import io.reactivex.Observable;
import app.remote.EventDetailsService;

public class EventDetailsApi extends NetworkGuardedApi{
    public Observable<EventDetails> getEventDetails(Event event) {
        if (!isNetworkConnected()) {
            return networkUnavailable();
        }
        return new EventDetailsService().getEventDetails(event);
    }
}
