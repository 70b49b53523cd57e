/*
 * Read-only bean for the author of a feed post; it has getters but no setters and no constructor
 * arguments.
 */
package com.ralnoro.consumer.spider.apis.domain;

import java.io.Serializable;

/**
 * Author of a feed post as the Spider feed sends it.
 */
public class Author implements Serializable {

    /**
     * Primitive long, so an author without an id reads as 0.
     */
    private long mobilePersonId;
    private String displayName;
    private String pictureUrl;
    private String userType;

    public long getMobilePersonId() {
        return mobilePersonId;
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
