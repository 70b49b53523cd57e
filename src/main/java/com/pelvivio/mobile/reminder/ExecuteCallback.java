/*
 * Notifies the host app after newly fetched upgrade messages have been cached.
 */
package com.pelvivio.mobile.reminder;

/**
 * UpgradeReminder callback
 */
public interface ExecuteCallback {

    void onMessageUpdated();
}
