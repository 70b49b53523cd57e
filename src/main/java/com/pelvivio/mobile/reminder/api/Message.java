/*
 * Holds one reminder message as read from the service's JSON; Jackson's ignoreUnknown setting
 * skips unknown fields, and the setters fill in the rest. compareTo orders by appVersion alone,
 * through AlertManager.compareVersions with its arguments swapped, so a sorted list has the
 * greatest version first. Two messages with equal versions compare as 0 even when their other
 * fields differ.
 */
package com.pelvivio.mobile.reminder.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelvivio.mobile.reminder.alert.AlertManager;

import java.io.Serializable;

/**
 * One upgrade reminder message from the findVersionUpgrade service. Messages sort newest app
 * version first.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message implements Serializable, Comparable<Message> {

    private long id;
    private String appVersion;
    private String title;
    private String message;
    private boolean displayOnce;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isDisplayOnce() {
        return displayOnce;
    }

    public void setDisplayOnce(boolean displayOnce) {
        this.displayOnce = displayOnce;
    }

    /**
     * Greater app version first; versions compare numerically, the way AlertManager compares them.
     */
    @Override
    public int compareTo(Message other) {
        // A null version compares as an empty string, so compareVersions is never handed null.
        String mine = appVersion == null ? "" : appVersion;
        String theirs = other.appVersion == null ? "" : other.appVersion;
        // Passing theirs before mine reverses AlertManager's order.
        return AlertManager.compareVersions(theirs, mine);
    }
}
