/*
 * Starts the view action for a link. It does nothing for a null context or an empty link, and it
 * logs instead of throwing when no app can open the link.
 */
package com.pelvivio.mobile.reminder.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * UI helpers of the upgrade reminder.
 */
public final class UiHelper {

    private static final String TAG = "UiHelper";

    private UiHelper() {
    }

    /**
     * Opens {@code uri} (the app's store page) in whichever app handles it.
     */
    public static void openAppWithUri(Context context, String uri) {
        if (context == null || TextUtils.isEmpty(uri)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an Activity needs a new task, or the
        // platform throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app to open " + uri, e);
        }
    }
}
