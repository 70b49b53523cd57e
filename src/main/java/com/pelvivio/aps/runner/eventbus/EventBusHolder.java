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
     * Takes a subscriber off the bus; the pair of {@link #register(Object)}, called when the
     * subscriber is destroyed.
     */
    public static void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    /**
     * Registers a subscriber, so its onEvent methods receive the events posted on the bus.
     */
    public static void register(Object subscriber) {
        bus.register(subscriber);
    }
}
