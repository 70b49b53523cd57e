/*
 * Signal event with no fields, sent on the shared bus by its static post method.
 */
package com.pelvivio.aps.runner.eventbus;

public class DataRequestedEvent {

    public static void post() {
        EventBusHolder.getBus().post(new DataRequestedEvent());
    }
}
