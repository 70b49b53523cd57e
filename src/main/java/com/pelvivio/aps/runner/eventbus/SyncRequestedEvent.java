/*
 * Signal event with a private constructor, sent on the shared bus only through post.
 */
package com.pelvivio.aps.runner.eventbus;

public class SyncRequestedEvent {

    private SyncRequestedEvent() {
    }

    public static void post() {
        EventBusHolder.getBus().post(new SyncRequestedEvent());
    }
}
