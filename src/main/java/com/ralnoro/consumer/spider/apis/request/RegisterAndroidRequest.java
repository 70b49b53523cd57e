/*
 * Request body that registers this device for push messages by sending its push registration id
 * together with the running app version string.
 */
package com.ralnoro.consumer.spider.apis.request;

/**
 * Registers this device's push registration id together with the app version.
 */
public class RegisterAndroidRequest extends FitnessRequest {

    private String appVersion;
    private String registrationId;

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }
}
