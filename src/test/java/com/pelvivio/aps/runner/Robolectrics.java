package com.pelvivio.aps.runner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Waits for work that the app hands to background threads (Volley, Retrofit) and back to the main
 * looper.
 */
public final class Robolectrics {

    private Robolectrics() {
    }

    /** Runs the main looper until the condition gives a value, for at most ten seconds. */
    public static <T> T await(Callable<T> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                T value = condition.call();
                if (value != null) {
                    return value;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }
}
