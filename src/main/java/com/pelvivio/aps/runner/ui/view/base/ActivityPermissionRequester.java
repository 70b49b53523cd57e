/*
 * Asks for runtime permissions through the activity a context wraps, skipping those already held.
 * A static pending set gates every request: a permission enters it when asked and leaves only when
 * recordPermission reports its answer. While a permission is in the set, every requester drops it
 * from new requests. If no answer is ever recorded, that permission is not asked for again.
 */
package com.pelvivio.aps.runner.ui.view.base;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Permission requester working through the activity a context belongs to. A permission that was
 * asked for and not answered yet is not asked for again, so repeated taps do not stack system
 * dialogs. The pending set is shared by all requesters, because the answer reaches the activity's
 * requester while a view may have asked with its own.
 */
public class ActivityPermissionRequester implements PermissionRequester {

    /**
     * Request code used by {@link #requestAppPermissions(String[])}.
     */
    public static final int REQUEST_CODE_APP_PERMISSIONS = 300;

    /**
     * Shared by all instances, so each access is synchronized on the set itself.
     */
    private static final Set<String> pendingPermissions = new HashSet<>();

    private final Context context;

    public ActivityPermissionRequester(Context context) {
        this.context = context;
    }

    @Override
    public boolean requestPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        request(new String[] {permission}, requestCode);
        // Also returned when the request was skipped, either because the permission was pending or
        // because no activity was found.
        return false;
    }

    @Override
    public void requestAppPermissions(String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // Only missing permissions are sent; with three listed and one held, the request
            // carries the other two.
            request(missing.toArray(new String[0]), REQUEST_CODE_APP_PERMISSIONS);
        }
    }

    @Override
    public void recordPermission(String permission) {
        synchronized (pendingPermissions) {
            pendingPermissions.remove(permission);
        }
    }

    private void request(String[] permissions, int requestCode) {
        Activity activity = findActivity(context);
        // Without an activity there is no window to ask in; the caller keeps waiting.
        if (activity == null) {
            return;
        }
        List<String> toAsk = new ArrayList<>();
        synchronized (pendingPermissions) {
            for (String permission : permissions) {
                // add returns false for a permission that is already pending, which is how repeats
                // are dropped.
                if (pendingPermissions.add(permission)) {
                    toAsk.add(permission);
                }
            }
        }
        if (!toAsk.isEmpty()) {
            ActivityCompat.requestPermissions(activity, toAsk.toArray(new String[0]), requestCode);
        }
    }

    private static Activity findActivity(Context context) {
        // Unwraps wrapper layers until an Activity turns up, and returns null once it reaches a
        // base context that is not a wrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
