/*
 * Base type for feature checks that answer isEnabled, with a shared US-locale yyyy-MM-dd date
 * format and a case-insensitive host-name test.
 */
package com.pelvivio.aps.runner.config;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class EnvironmentCheck {

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    protected EnvironmentCheck() {
    }

    public abstract boolean isEnabled();

    /**
     * A null authHost throws NullPointerException.
     */
    public static boolean isRunicorn(String authHost) {
        return authHost.equalsIgnoreCase("runicorn");
    }
}
