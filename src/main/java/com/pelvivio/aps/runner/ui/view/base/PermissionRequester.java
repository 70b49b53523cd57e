package com.pelvivio.aps.runner.ui.view.base;

/**
 * Asks for runtime permissions on behalf of a screen or a view. The answers come back through the
 * host activity's onRequestPermissionsResult, which hands each one to {@link #recordPermission}.
 */
public interface PermissionRequester {

    /**
     * Returns true when the permission is already held. Otherwise a request is started with the
     * given code and false is returned; the caller retries once the result arrives.
     */
    boolean requestPermission(String permission, int requestCode);

    /**
     * Requests every permission of the list that is not held yet, in one request.
     */
    void requestAppPermissions(String[] permissions);

    /**
     * Notes that the answer for this permission has arrived, so it may be asked for again.
     */
    void recordPermission(String permission);
}
