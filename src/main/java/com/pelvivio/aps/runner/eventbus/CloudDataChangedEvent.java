/*
 * Signal event with no fields. The private constructor makes the static post method the only way
 * to send one on the shared bus.
 */
package com.pelvivio.aps.runner.eventbus;

public class CloudDataChangedEvent {

    private CloudDataChangedEvent() {
    }

    public static void post() {
        EventBusHolder.getBus().post(new CloudDataChangedEvent());
    }

    @Override
    public String toString() {
        return "CloudDataChangedEvent";
    }
}
