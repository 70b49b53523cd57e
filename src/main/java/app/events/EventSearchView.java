package app.events;

import com.pelvivio.aps.runner.presenter.View2;
import com.pelvivio.as3client.domain.Event;

import java.util.ArrayList;

/**
 * View for listing event search results.
 */
public interface EventSearchView extends View2 {

    /**
     * Show event search results.
     *
     * @param events the events matching the search criteria.
     */
    void showEvents(ArrayList<Event> events);

    /**
     * Show an error that ended a search.
     */
    void showError(Exception ex);

    /**
     * Show loading wheels or finish the loading wheels.
     *
     * @param loading loading state
     */
    void showLoading(boolean loading);
}
