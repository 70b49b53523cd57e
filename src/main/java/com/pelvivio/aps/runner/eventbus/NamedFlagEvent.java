/*
 * Its constructor is public yet keeps no fields. post builds an instance and sends it on the
 * shared bus.
 */
package com.pelvivio.aps.runner.eventbus;

@SuppressWarnings("WeakerAccess")
public class NamedFlagEvent {

    public NamedFlagEvent(String name, boolean isChecked) {
    }

    public static void post(String name, boolean isChecked) {
        EventBusHolder.getBus().post(new NamedFlagEvent(name, isChecked));
    }
}
