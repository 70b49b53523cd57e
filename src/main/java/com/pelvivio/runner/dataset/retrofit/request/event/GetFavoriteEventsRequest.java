/*
 * Request bean for one page of favorites; both values are fixed at construction.
 */
package com.pelvivio.runner.dataset.retrofit.request.event;

/**
 * One page of the user's favorite events: maxResults events from startPosition on.
 */
public class GetFavoriteEventsRequest extends EventVersionRequest {

    private int startPosition;
    private int maxResults;

    /**
     * There is no range check: (20, 10) asks for up to 10 events starting at position 20, and
     * negative values are sent as given.
     */
    public GetFavoriteEventsRequest(int startPosition, int maxResults) {
        super();
        this.startPosition = startPosition;
        this.maxResults = maxResults;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
