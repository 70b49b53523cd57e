/*
 * Carries the fields of one upgrade check request. appName and appVersion come from the caller,
 * while platform and apiVersion are fixed from RestHelper's constants for every request. All
 * fields are final, so a request cannot change once built.
 */
package com.pelvivio.mobile.reminder.api;

import java.io.Serializable;

/**
 * Body of the findVersionUpgrade call: which app, at which version, on which platform asks.
 */
public class MessageRequest implements Serializable {

    private final String appName;
    private final String appVersion;
    /**
     * The same value goes into every request; changing it means changing RestHelper.
     */
    private final String platform = RestHelper.PLATFORM;
    private final int apiVersion = RestHelper.API_VERSION;

    public MessageRequest(String appName, String appVersion) {
        this.appName = appName;
        this.appVersion = appVersion;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public int getApiVersion() {
        return apiVersion;
    }
}
