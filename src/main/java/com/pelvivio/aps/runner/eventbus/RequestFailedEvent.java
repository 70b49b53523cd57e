/*
 * Reports a failed API call to bus subscribers with the method name, the RunnerException, an
 * arbitrary tag object and a request id. The static post method is the only way to create one.
 * Getters exist for everything but the tag, which appears only in toString.
 */
package com.pelvivio.aps.runner.eventbus;

import com.pelvivio.aps.runner.exception.RunnerException;

public class RequestFailedEvent {

    private String apiMethod;
    private RunnerException error;
    /**
     * May hold any object or null. toString prints it through string concatenation, so a null tag
     * shows as the word null.
     */
    private Object tag;
    private String requestId;

    private RequestFailedEvent(String apiMethod, RunnerException error, Object tag,
                               String requestId) {
        this.apiMethod = apiMethod;
        this.error = error;
        this.tag = tag;
        this.requestId = requestId;
    }

    public String getApiMethod() {
        return apiMethod;
    }

    public RunnerException getError() {
        return error;
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "RequestFailedEvent{" +
               "apiMethod='" + apiMethod + '\'' +
               ", error=" + error +
               ", tag=" + tag +
               ", requestId='" + requestId + '\'' +
               '}';
    }

    public static void post(String apiMethod, RunnerException error, Object tag, String requestId) {
        EventBusHolder.getBus().post(new RequestFailedEvent(apiMethod, error, tag, requestId));
    }
}
