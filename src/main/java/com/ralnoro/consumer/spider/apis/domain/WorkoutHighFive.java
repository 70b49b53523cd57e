/*
 * Read-only holder for one high five a friend gave a workout: display name, picture, and either a
 * string user id or a Facebook id.
 */
package com.ralnoro.consumer.spider.apis.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A friend's high five on a workout; a Facebook friend is known by facebookId instead of userId.
 */
public class WorkoutHighFive implements Serializable {

    private String userId;
    @JsonProperty("facebookId")
    private String facebookUserId;
    private String displayName;
    private String pictureUrl;

    public String getUserId() {
        return userId;
    }

    public String getFacebookUserId() {
        return facebookUserId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }
}
