// Stand-in for the crash-reporting SDK's entry class (com.crashlytics.android.Crashlytics), which no
// registry serves. It keeps the one member the app calls: a caught exception is written to the
// device log instead of being sent to a crash-reporting service.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /**
     * Records a caught, non-fatal exception.
     */
    public static void logException(Throwable throwable) {
        // Nothing is stored for a later upload, unlike the SDK.
        Log.w(TAG, "Non-fatal exception", throwable);
    }
}
