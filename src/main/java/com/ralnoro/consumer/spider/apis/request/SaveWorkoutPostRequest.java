/*
 * Request body for a workout update, carrying this device's OS name, its push token and the time
 * of its last update.
 */
package com.ralnoro.consumer.spider.apis.request;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of saveWorkoutUpdate: this device's OS and push token and the time (ms) of its last
 * workout update.
 */
public class SaveWorkoutPostRequest extends FitnessRequest {

    /**
     * The Java name uses "OS" but the key written is "deviceOs".
     */
    @JsonProperty("deviceOs")
    private String deviceOS;
    private String deviceToken;
    /**
     * A primitive long, so an unset time is sent as 0.
     */
    private long lastUpdateTime;

    public String getDeviceOS() {
        return deviceOS;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
