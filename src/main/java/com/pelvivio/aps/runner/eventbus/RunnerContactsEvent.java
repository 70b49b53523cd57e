/*
 * Wraps a list of contact responses and posts it on the shared bus. The list is stored by
 * reference and visible only through toString.
 */
package com.pelvivio.aps.runner.eventbus;

import com.pelvivio.aps.runner.model.data.RunnerContactResponse;

import java.util.Arrays;
import java.util.List;

public class RunnerContactsEvent {

    private List<RunnerContactResponse> contactResponses;

    private RunnerContactsEvent(List<RunnerContactResponse> contactResponses) {

        this.contactResponses = contactResponses;
    }

    public static void post(List<RunnerContactResponse> contactResponses) {
        EventBusHolder.getBus().post(new RunnerContactsEvent(contactResponses));

    }

    @Override
    public String toString() {
        return "RunnerContactResponse{" +
               "mContactResponses=" + (contactResponses == null ?
                                       "null" :
                                       Arrays.toString(contactResponses.toArray())) +
               '}';
    }

}
