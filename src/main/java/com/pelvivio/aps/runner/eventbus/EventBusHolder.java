package com.pelvivio.aps.runner.eventbus;

/**
 * Holds the single bus that every event in this package posts to.
 */
public class EventBusHolder {
    private static final de.greenrobot.event.EventBus bus = new de.greenrobot.event.EventBus();

    public static de.greenrobot.event.EventBus getBus() {
        return bus;
    }

    /**
     * Posts a sticky event: the bus keeps the latest one for subscribers that register later.
     */
    public static void postSticky(Object event) {
        bus.postSticky(event);
    }

    public static void post(Object event) {
        bus.post(event);
    }
}
