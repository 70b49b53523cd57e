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
     * Uses c; kept separate from post so subscribers can tell the two kinds apart.
     */
    public static void postSticky(Object event) {
        bus.c(event);
    }

    public static void post(Object event) {
        bus.b(event);
    }
}
