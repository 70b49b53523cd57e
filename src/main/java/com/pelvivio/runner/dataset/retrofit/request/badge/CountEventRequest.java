/*
 * Versioned request that records one event action against an event id. The constructor is private,
 * so instances come only from the three factory methods, and each method fixes the type to
 * REGISTER, VIEW or SHARE. There are no setters, so both fields keep the values they were created
 * with.
 */
package com.pelvivio.runner.dataset.retrofit.request.badge;

import com.pelvivio.runner.dataset.retrofit.request.VersionRequest;

public class CountEventRequest extends VersionRequest {

    private static final String TYPE_EVENT_REGISTER = "REGISTER";
    private static final String TYPE_EVENT_VIEW = "VIEW";
    private static final String TYPE_EVENT_SHARE = "SHARE";

    private String type;
    private String eventId;

    private CountEventRequest(String aType, String aEventId){
        type = aType;
        eventId = aEventId;
    }

    public static CountEventRequest eventRegisterRequest(String aEventId){
        return new CountEventRequest(TYPE_EVENT_REGISTER, aEventId);
    }

    /**
     * For example, eventViewRequest("42") yields type VIEW and eventId "42".
     */
    public static CountEventRequest eventViewRequest(String aEventId){
        return new CountEventRequest(TYPE_EVENT_VIEW, aEventId);
    }

    public static CountEventRequest eventShareRequest(String aEventId){
        return new CountEventRequest(TYPE_EVENT_SHARE, aEventId);
    }

    public String getEventId() {
        return eventId;
    }

    public String getType() {
        return type;
    }
}
