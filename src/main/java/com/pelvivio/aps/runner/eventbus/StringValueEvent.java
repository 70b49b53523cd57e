/*
 * Sends one string on the shared bus. Subscribers read it with getValue and can call hasValue
 * first to skip empty input.
 */
package com.pelvivio.aps.runner.eventbus;

import android.text.TextUtils;

public class StringValueEvent {

    private String value;

    private StringValueEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean hasValue() {
        // TextUtils.isEmpty counts both null and an empty string as empty, so hasValue is false in
        // either case.
        return !TextUtils.isEmpty(value);
    }

    public static void post(String value) {
        EventBusHolder.getBus().post(new StringValueEvent(value));
    }
}
