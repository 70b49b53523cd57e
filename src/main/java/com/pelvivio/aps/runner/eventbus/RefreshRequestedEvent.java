/*
 * Signal event with no fields, posted on the shared bus by post.
 */
package com.pelvivio.aps.runner.eventbus;

public class RefreshRequestedEvent {

    public static void post() {
        EventBusHolder.getBus().post(new RefreshRequestedEvent());
    }
}
