/*
 * Signal event posted on the shared bus through the static post method. Instances hold no state.
 */
package com.pelvivio.aps.runner.eventbus;

public class IdRequestedEvent {
    private IdRequestedEvent(long id) {
    }

    public static void post(long id) {
        EventBusHolder.getBus().post(new IdRequestedEvent(id));
    }
}
