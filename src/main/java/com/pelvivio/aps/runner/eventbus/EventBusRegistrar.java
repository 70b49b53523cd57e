/*
 * Wraps registration on the shared bus so that both calls can be repeated: registering twice, or
 * unregistering an object that was never on the bus, does nothing.
 */
package com.pelvivio.aps.runner.eventbus;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

/**
 * Registers screens and fragments on the bus of {@link EventBusHolder}. The base classes register
 * every subclass, so a subscriber that declares no onEvent method is simply left off the bus.
 */
public class EventBusRegistrar {

    private EventBusRegistrar() {
    }

    public static void register(Object subscriber) {
        EventBus bus = EventBusHolder.getBus();
        // Checked first so that a second register call from a repeated lifecycle step returns
        // early and never reaches bus.register again.
        if (bus.isRegistered(subscriber)) {
            return;
        }
        try {
            bus.register(subscriber);
        } catch (EventBusException e) {
            // the subscriber has no onEvent method: there is nothing to deliver to it
        }
    }

    public static void unregister(Object subscriber) {
        EventBus bus = EventBusHolder.getBus();
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }
}
