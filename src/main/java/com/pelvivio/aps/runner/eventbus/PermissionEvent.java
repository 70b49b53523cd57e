/*
 * Carries the outcome of a runtime permission request, pairing the permission type defined by the
 * main screen with whether it was granted, and publishes it on the shared bus through post.
 */
package com.pelvivio.aps.runner.eventbus;

import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;

/**
 * Result of a runtime permission asked for through the main screen. The type is null for an
 * unknown request code.
 */
public class PermissionEvent {

    private final RunnerAndroidMainActivity.RunnerPermissionType permissionType;
    private final boolean granted;

    private PermissionEvent(RunnerAndroidMainActivity.RunnerPermissionType permissionType, boolean granted) {
        this.permissionType = permissionType;
        this.granted = granted;
    }

    public RunnerAndroidMainActivity.RunnerPermissionType getPermissionType() {
        return permissionType;
    }

    public boolean isGranted() {
        return granted;
    }

    @Override
    public String toString() {
        return "PermissionEvent{" +
               "permissionType=" + permissionType +
               ", granted=" + granted +
               '}';
    }

    /**
     * Subscribers receive the event even when the type is null, so a subscriber that switches on
     * getPermissionType has to test for null first.
     */
    public static void post(RunnerAndroidMainActivity.RunnerPermissionType permissionType, boolean granted) {
        EventBusHolder.getBus().post(new PermissionEvent(permissionType, granted));
    }
}
