/*
 * Read-only holder for one app user as it arrives in JSON: id, names, picture link, two integer
 * sharing states, a public flag and a user type. Nothing in the class validates or converts these
 * values, so every field holds exactly what the reply carried. Because there are no setters, the
 * values are filled in only when the reply is deserialized.
 */
package com.ralnoro.consumer.spider.apis.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * App user as the Spider API sends it; sharing states are the ordinals the app maps to its
 * ShareStatus enum.
 */
public class MobileUser implements Serializable {

    /**
     * The id is a long here, while RecentActivity, WorkoutComment and WorkoutHighFive carry user
     * ids as strings.
     */
    private long userId;
    private String displayName;
    private String firstName;
    private String lastName;
    private String pictureUrl;
    private int userSharing;
    private int friendSharing;
    /**
     * JSON key is "public", a Java keyword.
     */
    @JsonProperty("public")
    private boolean access;
    private String userType;

    public long getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public int getUserSharing() {
        return userSharing;
    }

    public int getFriendSharing() {
        return friendSharing;
    }

    /**
     * Returns the value read from the "public" key; as a primitive it is false when the key is
     * absent.
     */
    public boolean isAccess() {
        return access;
    }

    public String getUserType() {
        return userType;
    }
}
