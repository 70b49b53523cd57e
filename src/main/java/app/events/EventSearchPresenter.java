/*
 * Runs paged event searches through A3Dispatcher and passes the results to the search view.
 * loadPage is the entry point. For page 0 it may first run an additional search, whose callbacks
 * mark the presenter exhausted and call loadPage(0) again, which then goes on to the regular
 * search. The callbacks share the in-flight request fields, the stopped flag and the events list,
 * and buildExclusionQuery turns that list into a filter for the regular search.
 */
package app.events;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.EnvironmentCheck;
import com.pelvivio.aps.runner.model.data.events.SearchFilters;
import com.pelvivio.aps.runner.model.dispatchers.A3Dispatcher;
import com.pelvivio.aps.runner.presenter.BasePresenter;
import com.pelvivio.as3client.AS3Client;
import com.pelvivio.as3client.domain.Event;
import com.pelvivio.as3client.errors.UserCancelError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import request.EventSearchRequest;
import request.EventSearchRequestListeners;

/**
 * Event search presenter that runs searches through A3Dispatcher.
 * <p/>
 * When the trainer's keyword passes {@link EnvironmentCheck#isRunicorn(String)}, the first page
 * starts with an additional search whose first result is shown on top and excluded from the
 * regular search that follows.
 */
public class EventSearchPresenter extends BasePresenter<EventSearchView> {

    // KEY STATE STUFF
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final String type;
    private String keyword;
    private SearchFilters filters;
    /**
     * Set once the additional search finishes or fails, so the re-entrant loadPage(0) goes
     * straight to the regular search. After construction, only resetExhausted clears it.
     */
    private boolean exhausted = false;
    /**
     * Set by stop and cleared by loadPage. While it is set, regular search results and errors are
     * dropped.
     */
    private boolean stopped;

    /**
     * Holds at most the first result of the additional search. It becomes null at the start of
     * every additional search.
     */
    private ArrayList<Event> events;

    // IN THE SYSTEM
    private EventSearchRequest searchCall = null;
    private EventSearchRequest additionalCall = null;

    public EventSearchPresenter(String type) {
        this.type = type;
        exhausted = false;
        // Each presenter initialises the client with the application's request queue and the
        // string form of the configured environment.
        AS3Client.init(RunnerAndroidApplication.getRequestQueue(), RunnerAndroidApplication.getConfigEnvironment().toString());
    }

    private EventSearchRequest.ResultListener searchCallback = additionalEvents -> {
        // Clears the handle so that stop and the next search do not cancel a request that has
        // already finished.
        searchCall = null;
        if (!stopped) {
            if (view != null) view.showEvents(additionalEvents);
        }
    };

    private EventSearchRequestListeners.ErrorListener searchErrorCallback = ee -> {
        additionalCall = null;
        // A cancelled request arrives as UserCancelError and is not shown as an error.
        if (ee instanceof UserCancelError) return;

        if (!stopped) {
            if (view != null) view.showError(ee);
        }
    };

    private EventSearchRequest.ResultListener additionalCallback = additionalEvents -> {
        additionalCall = null;
        exhausted = true;
        // The first result is kept and shown only when the list is non-empty and a view is
        // attached. Otherwise events stays null and nothing is excluded.
        if (additionalEvents != null && additionalEvents.size() > 0 && view != null) {
            events = new ArrayList<>();
            events.add(additionalEvents.get(0));
            if (view != null) view.showEvents(events);
        }
        // Page 0 is reloaded to run the regular search, which now excludes the event just shown.
        // Later pages keep excluding it until the next additional search resets events.
        loadPage(0);
    };

    private EventSearchRequestListeners.ErrorListener additionalErrorCallback = ee -> {
        additionalCall = null;
        exhausted = true;
        // A failed additional search is not reported, and the regular search still runs.
        loadPage(0);
    };

    //region LIFE CYCLE & INPUTS
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void stop() {
        stopped = true;
        cancel(searchCall);
        cancel(additionalCall);
    }

    public String getKeyword() {
        return keyword;
    }

    /**
     * Clearing the flag lets the next page-0 load run the additional search again, if the trainer
     * name passes the check.
     */
    public void resetExhausted() {
        exhausted = false;
    }

    public void setFilters(SearchFilters filters) {
        this.filters = filters;
    }



    //endregion

    //region A3 OPS
    private void search(String keyword, int page) {
        // Only one regular search runs at a time, because starting a new one cancels the previous
        // request.
        cancel(searchCall);

        // filters is read here without a null check, so setFilters must be called before any load.
        String country = filters.getCountry();
        String dateRangeText = filters.getDateRangeText();
        String excludeQuery = buildExclusionQuery();
        Integer distance = filters.getEffectiveDistance();
        boolean includeVirtual = filters.isIncludeVirtual();
        String sortKey = filters.getSortByKey();

        searchCall = A3Dispatcher.getInstance().searchEvents(page, type, keyword, country,
                false, dateRangeText, excludeQuery, distance, includeVirtual, sortKey, searchCallback, searchErrorCallback);

    }

    private void searchAdditional(String keyword) {
        events = null;
        cancel(additionalCall);

        String country = filters.getCountry();
        Date today = new Date();
        // The date range text is today's date in yyyy-MM-dd followed by two dots. The regular
        // search uses the date range text from the filters instead.
        String dateRangeText = String.format("%s..", DATE_FORMAT.format(today));
        Integer distance = filters.getEffectiveDistance();
        boolean includeVirtual = filters.isIncludeVirtual();
        String sortKey = filters.getSortByKey();

        additionalCall = A3Dispatcher.getInstance().searchAdditionalEvents(type, keyword, country,
                false, dateRangeText, distance, includeVirtual, sortKey, additionalCallback, additionalErrorCallback);
    }

    /**
     * Joins the asset ids in events into one query. For example, ids A and B give "NOT A AND NOT
     * B". Returns null when events is null or empty.
     */
    private String buildExclusionQuery() {
        String exclude = null;
        if (events != null && events.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < events.size(); i++) {
                Event event = events.get(i);
                builder.append("NOT ").append(event.getAssetId());
                if (i < events.size() - 1) {
                    builder.append(" AND ");
                }
            }
            exclude = builder.toString();
        }
        return exclude;
    }

    public void loadPage(int page) {
        stopped = false;

        // The isRunicorn check and the additional search use the trainer's name, while the regular
        // search uses the keyword given to setKeyword.
        String keyword = RunnerAndroidApplication.getInstance().getTrainer().getName();

        if (page == 0 && !exhausted && EnvironmentCheck.isRunicorn(keyword)){
            if (view != null) view.showLoading(true);
            searchAdditional(keyword);
        } else {
            search(this.keyword, page);
            // The loading indicator is shown only for page 0, so later pages load without it.
            if (view != null && page == 0) view.showLoading(true);
        }
    }

    /**
     * Accepts null, so a request slot that is empty can be cancelled without checking it first.
     */
    private void cancel(EventSearchRequest request) {
        if (request != null) request.cancel();
    }
    //endregion


}
