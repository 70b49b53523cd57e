/*
 * Read-only holder for one high five on a feed post: who gave it, by numeric user id, display
 * name, picture link and user type.
 */
package com.ralnoro.consumer.spider.apis.domain;

import java.io.Serializable;

/**
 * One high five on a feed post.
 */
public class PostCheer implements Serializable {

    private long userId;
    private String displayName;
    private String pictureUrl;
    private String userType;

    public long getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getUserType() {
        return userType;
    }
}
