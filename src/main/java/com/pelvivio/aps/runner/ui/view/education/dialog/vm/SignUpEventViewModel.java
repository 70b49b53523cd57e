/*
 * Searches for events inside a fixed future window and keeps the first one whose registration is
 * open, reporting the outcome as a Status. startSearch builds and enqueues one request through
 * AS3Client. Its result or error listener then sets event and status and calls notifyChange, so
 * getEvent and getStatus should be read after that notice. reset cancels a request still pending
 * and returns to NoOpenEvent with no event, without notifying.
 */
package com.pelvivio.aps.runner.ui.view.education.dialog.vm;

import android.content.Context;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.EnvironmentCheck;
import com.pelvivio.aps.runner.model.data.events.SearchFilters;
import com.pelvivio.as3client.AS3Client;
import com.pelvivio.as3client.domain.Event;
import com.pelvivio.as3client.parameters.EventParameters;
import com.pelvivio.as3client.parameters.RequestParameters;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;

import common.SongInfo;

import java.util.ArrayList;
import java.util.Calendar;

import request.EventSearchRequest;
import request.EventSearchRequestListeners;

public class SignUpEventViewModel extends SongInfo {

    private Event event;
    private EventSearchRequest fetchRequest = null;
    /**
     * A failed request leaves event as it was and sets only the status to Error.
     */
    private EventSearchRequestListeners.ErrorListener errorListener = new EventSearchRequestListeners.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            status = Status.Error;
            notifyStatusChanged(SignUpEventViewModel.this);
        }
    };

    private EventSearchRequest.ResultListener resultListener = new EventSearchRequest.ResultListener() {
        @Override
        public void onEventsLoaded(final ArrayList<Event> events) {
            // event is cleared first, so a result with no open event never leaves an earlier match
            // in place; of several open events only the first in response order is kept.
            Event openEvent = null;
            event = null;
            if (events != null && events.size() != 0) {
                for (Event e : events) {
                    if (Event.EventRegStatus.REG_OPEN.equals(e.getEventRegStatus())) {
                        openEvent = e;
                        break;
                    }
                }

                if (openEvent != null) {
                    event = openEvent;
                    status = Status.Found;
                } else {
                    status = Status.NoOpenEvent;
                }
            } else {
                // A null or empty result is reported the same as a result with no open event.
                status = Status.NoOpenEvent;
            }

            notifyChange();
        }
    };

    public enum Status {
        Error,
        NoOpenEvent,
        Found,
    }

    /**
     * Until a result arrives, and after reset, the status reads NoOpenEvent.
     */
    private Status status = Status.NoOpenEvent;

    public SignUpEventViewModel() {
        // Each new instance initialises AS3Client with the app's request queue and its
        // configuration environment as a string.
        AS3Client.init(RunnerAndroidApplication.getRequestQueue(), RunnerAndroidApplication.getConfigEnvironment().toString());
    }

    public Event getEvent() {
        return event;
    }

    public Status getStatus() {
        return status;
    }

    public void reset() {
        if (fetchRequest != null) {
            fetchRequest.cancel();
            fetchRequest = null;
        }

        event = null;
        status = Status.NoOpenEvent;
    }

    public void startSearch(Context context, SearchFilters filters) {

        // The request is kept only so reset can cancel it.
        fetchRequest = buildSearchRequest(context, filters);
    }

    private EventSearchRequest buildSearchRequest(Context context, SearchFilters filters) {

        // start date with 6w, end with 18w
        Calendar calendar = Calendar.getInstance();
        // Counting from today as day 0, the window starts on day 42 and, after 84 more days, ends
        // on day 126; both ends are sent as one start..end range.
        calendar.add(Calendar.DAY_OF_MONTH, 42);
        String startDate = EnvironmentCheck.dateFormat.format(calendar.getTime());

        calendar.add(Calendar.DAY_OF_MONTH, 12 * 7);
        String endDate = EnvironmentCheck.dateFormat.format(calendar.getTime());

        String country = filters.getCountry();
        String dates = String.format("%s..%s", startDate, endDate);
        Integer distance = filters.getEffectiveDistance();
        boolean includeVirtualEvents = filters.isIncludeVirtual();
        String sortByKey = filters.getSortByKey();

        RequestParameters.RequestBuilder paramsBuilder = new EventParameters.EventParametersBuilder();
        paramsBuilder.withAppName(context.getString(R.string.app_name));
        paramsBuilder.addIntParam("apiVersion", 2);
        paramsBuilder.addParam("query", context.getString(R.string.find_more_events_key));
        // Only the first page of up to 30 events is requested.
        paramsBuilder.addIntParam("current_page", 1);
        paramsBuilder.addIntParam("per_page", 30);
        paramsBuilder.addParam("sort", sortByKey);
        paramsBuilder.addParam("start_date", dates);
        paramsBuilder.addBooleanParam("registerable_only", true);
        paramsBuilder.addBooleanParam("include_virtual_events", includeVirtualEvents);
        paramsBuilder.addParam("exists", "asset.registrationUrlAdr");
        paramsBuilder.addBooleanParam("exclude_children", true);
        paramsBuilder.addParam("sourceSystem.legacyGuid", "NOT ce4575d6-9e48-54af-e043-4311770a1f6e");
        paramsBuilder.setTag(AS3Client.getUrl());
        paramsBuilder.addParam("near", country);
        // distance must be non-null, since it is unboxed here.
        paramsBuilder.addIntParam("radius", distance.intValue());

        EventSearchRequest req = new EventSearchRequest(paramsBuilder.build(), resultListener, errorListener);

        // In Volley terms this is a 6000 ms timeout, one retry, and a backoff multiplier of 1, so
        // the retry also waits 6000 ms.
        req.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1f));
        AS3Client.addRequest(req);

        return req;
    }

    static void notifyStatusChanged(SignUpEventViewModel vm) {
        vm.notifyChange();
    }
}
