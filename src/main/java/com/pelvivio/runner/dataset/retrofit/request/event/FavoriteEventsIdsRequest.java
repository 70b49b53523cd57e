/*
 * Request bean whose id list is fixed at construction, with no setter.
 */
package com.pelvivio.runner.dataset.retrofit.request.event;

import java.util.List;

/**
 * The asset ids of the events to add to or remove from the user's favorites.
 */
public class FavoriteEventsIdsRequest extends EventVersionRequest {

    private List<String> eventIds;

    public FavoriteEventsIdsRequest(List<String> eventIds) {
        super();
        // Stores the caller's list, not a copy, so later changes to that list show in the request.
        this.eventIds = eventIds;
    }

    public List<String> getEventIds() {
        return eventIds;
    }
}
