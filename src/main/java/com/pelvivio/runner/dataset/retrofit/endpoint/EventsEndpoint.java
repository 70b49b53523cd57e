/*
 * Retrofit interface for the user's favorite events and event details. Each call is a JSON POST
 * under /rest/fitness returning an Observable of a RestResponse.
 */
package com.pelvivio.runner.dataset.retrofit.endpoint;

import com.pelvivio.runner.dataset.retrofit.request.event.EventIdRequest;
import com.pelvivio.runner.dataset.retrofit.request.event.FavoriteEventsIdsRequest;
import com.pelvivio.runner.dataset.retrofit.request.event.GetFavoriteEventsRequest;
import com.pelvivio.runner.dataset.retrofit.response.RestResponse;
import com.pelvivio.runner.dataset.retrofit.response.SimpleResults;
import com.pelvivio.runner.dataset.retrofit.response.event.GetEventDetailsResults;
import com.pelvivio.runner.dataset.retrofit.response.event.GetFavoriteEventsResults;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Defines endpoints for saving events favorites
 */
public interface EventsEndpoint {
    /**
     * Get favorite events for current logged in user
     */
    @POST("/rest/fitness/getFavoriteEvents")
    Observable<RestResponse<GetFavoriteEventsResults>> getFavoriteEvents(@Body GetFavoriteEventsRequest request);

    /**
     * Save a user's favorite events
     */
    @POST("/rest/fitness/saveFavoriteEvents")
    Observable<RestResponse<SimpleResults>> saveFavoriteEvents(@Body FavoriteEventsIdsRequest request);

    /**
     * Fetches one event's details from an EventIdRequest, returning GetEventDetailsResults.
     */
    @POST("/rest/fitness/getEventDetails")
    Observable<RestResponse<GetEventDetailsResults>> getEventDetails(@Body EventIdRequest request);

    /**
     * Takes the same FavoriteEventsIdsRequest as saveFavoriteEvents; only the path makes this a
     * delete rather than a save.
     */
    @POST("/rest/fitness/deleteFavoriteEvents")
    Observable<RestResponse<SimpleResults>> deleteFavoriteEvents(@Body FavoriteEventsIdsRequest request);
}
