/*
 * Signal event with no fields, posted on the shared bus by post.
 */
package com.pelvivio.aps.runner.eventbus;

public class ReloadRequestedEvent {

    public static void post() {
        EventBusHolder.getBus().post(new ReloadRequestedEvent());
    }
}
