/*
 * Immutable event holding the new connection state; the private constructor means it can only be
 * built and sent on the shared bus of EventBusHolder through the static post method.
 */
package com.pelvivio.aps.runner.eventbus;

/**
 * Announces that the network connection was lost or regained.
 */
public class ConnectionChangedEvent {

    private final boolean connected;

    private ConnectionChangedEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public String toString() {
        return "ConnectionChangedEvent{" +
               "connected=" + connected +
               '}';
    }

    public static void post(boolean connected) {
        EventBusHolder.getBus().post(new ConnectionChangedEvent(connected));
    }
}
