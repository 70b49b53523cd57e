/*
 * Fetches details for one event by its asset id and turns the server reply into an EventDetails
 * value or an error. getEventDetails validates the event, reads the session cookie if one exists,
 * and issues the endpoint call. buildEventDetails then checks each reply for an error string or
 * missing results before mapping it with EventDetailsMapper.
 */
package app.remote;

import android.text.TextUtils;

import com.pelvivio.as3client.domain.Event;
import com.pelvivio.runner.dataset.retrofit.ApiClientFactory;
import com.pelvivio.runner.dataset.retrofit.endpoint.EventsEndpoint;
import com.pelvivio.runner.dataset.retrofit.exception.MissCookieException;
import com.pelvivio.runner.dataset.retrofit.exception.ParameterException;
import com.pelvivio.runner.dataset.retrofit.exception.ServerFailedException;
import com.pelvivio.runner.dataset.retrofit.request.event.EventIdRequest;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;
import com.pelvivio.runner.dataset.retrofit.response.event.GetEventDetailsResults;
import com.pelvivio.runner.pojo.EventDetails;

import io.reactivex.Observable;

import network.ErrorObservables;
import mapper.EventDetailsMapper;
import session.SessionManager;

public class EventDetailsService {

    public Observable<EventDetails> getEventDetails(final Event mobileEvent) {
        // A null event, a null asset id, or an id made only of whitespace fails at once with
        // ParameterException and never reaches the endpoint; for example, an asset id of "  "
        // trims to length 0.
        if (mobileEvent == null || mobileEvent.getAssetId() == null
                || mobileEvent.getAssetId().trim().length() == 0) {
            Observable<EventDetails> call = ErrorObservables.<EventDetails>forError(new ParameterException()).toObservable();
            return call;
        }

        // Unlike FavoriteEvents and UserConnections, a missing cookie is not an error here: the
        // token stays null and the endpoint client is still built with it.
        String token = null;
        try {
            token = SessionManager.getInstance().getSession().getCookie();
        } catch (MissCookieException e) {
            // proceed without a session cookie
        }
        EventsEndpoint endpoint = ApiClientFactory.createWithCookie(EventsEndpoint.class, token);
        Observable<RestResponse<GetEventDetailsResults>> call = endpoint.getEventDetails(new EventIdRequest(mobileEvent.getAssetId()));

        // Each reply emitted by the endpoint call is replaced by the Observable from
        // buildEventDetails, so problems found in the body arrive downstream as onError.
        return call.flatMap(response -> buildEventDetails(mobileEvent, response, "/rest/fitness/getFavoriteEvents"));
    }


    /**
     * Emits either exactly one EventDetails followed by onComplete, or a single
     * ServerFailedException; requestInfo is used only inside those exceptions.
     */
    private Observable<EventDetails> buildEventDetails(final Event mobileEvent, RestResponse<GetEventDetailsResults> response, String requestInfo) {
        return Observable.create(eventDetailsObservableEmitter -> {
            response.isSuccess();
            String error = response.getErrorString();

            // The error string takes precedence: when an error string is present and results are
            // also null, the server message is used rather than the generic one.
            if (!TextUtils.isEmpty(error) || response.getResults() == null)  {
                if (!TextUtils.isEmpty(error)) {
                    eventDetailsObservableEmitter.onError(new ServerFailedException(error, requestInfo));
                } else {
                    // Reached when the error string is null or empty but results are null; the
                    // message becomes "Unknown error when accessing " followed by requestInfo.
                    eventDetailsObservableEmitter.onError(new ServerFailedException("Unknown error when accessing " + requestInfo, requestInfo));
                }
            } else {
                EventDetails eventDetails = EventDetailsMapper.map(mobileEvent, response.getResults());
                eventDetailsObservableEmitter.onNext(eventDetails);
                eventDetailsObservableEmitter.onComplete();
            }
        });
    }
}
