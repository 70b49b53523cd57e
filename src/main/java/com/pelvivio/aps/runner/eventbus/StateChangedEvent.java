/*
 * Posts one of two int states through postOne and postTwo. Since the constructor is private,
 * getValue only ever returns STATE_ONE (1) or STATE_TWO (2).
 */
package com.pelvivio.aps.runner.eventbus;

public class StateChangedEvent {

    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;

    private int value;

    private StateChangedEvent(int value) {
        this.value = value;
    }

    public static void postTwo() {
        EventBusHolder.getBus().post(new StateChangedEvent(STATE_TWO));
    }

    public static void postOne() {
        EventBusHolder.getBus().post(new StateChangedEvent(STATE_ONE));
    }

    public int getValue() {
        return value;
    }
}
