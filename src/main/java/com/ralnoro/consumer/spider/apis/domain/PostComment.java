/*
 * Read-only holder for one comment on a feed post: the commenter's numeric id, display name,
 * picture link and user type, plus the comment text and its creation date.
 */
package com.ralnoro.consumer.spider.apis.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * One comment on a feed post.
 */
public class PostComment implements Serializable {

    private long userId;
    private String displayName;
    private String message;
    private String pictureUrl;
    /**
     * A java.util.Date; how its JSON text is parsed depends on the mapper's date settings, not on
     * this class.
     */
    private Date createdDate;
    private String userType;

    public long getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMessage() {
        return message;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public String getUserType() {
        return userType;
    }
}
