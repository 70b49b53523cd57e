/*
 * Read-only holder for one recent-activity entry: a message, picture, workout GUID, user identity,
 * display name, entry type and an optional post id. Callers must check both userId and
 * facebookUserId to find who the entry is about.
 */
package com.ralnoro.consumer.spider.apis.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One entry of the recent-activity list; a Facebook friend is known by facebookId instead of
 * userId.
 */
public class RecentActivity implements Serializable {

    private String message;
    private String pictureUrl;
    /**
     * The workout is named by a GUID string here, the same kind of id the workout comment and
     * high-five requests send.
     */
    private String workoutGuid;
    private String userId;
    /**
     * Maps the JSON key "facebookId" onto a field with a longer name.
     */
    @JsonProperty("facebookId")
    private String facebookUserId;
    private String displayName;
    private String type;
    /**
     * Boxed, so an entry that links to no post reads as null instead of 0.
     */
    private Long postId;

    public String getMessage() {
        return message;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getWorkoutGuid() {
        return workoutGuid;
    }

    public String getUserId() {
        return userId;
    }

    public String getFacebookUserId() {
        return facebookUserId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    public Long getPostId() {
        return postId;
    }
}
