/*
 * Holds one user's summary as a serializable bean: counts of posts, followers, following and two
 * sharing counts, a display name, picture URL, user type and a public-access flag. Each value has
 * a plain getter and setter. Both equals and hashCode cover all nine fields, so summaries built
 * from the same values compare equal and hash alike.
 */
package com.ralnoro.consumer.spider.apis.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class UserSummary implements Serializable {
    private int totalPosts;
    private int totalFollowers;
    private int totalFollowing;
    private String displayName;
    private int userSharing;
    private int friendSharing;

    /**
     * Read and written in JSON under the key "public", which is a Java keyword and cannot be a
     * field name. It starts as true, so a summary whose JSON leaves out the key stays public.
     */
    @JsonProperty("public")
    private boolean access = true;

    private String pictureUrl;
    private String userType;

    /**
     * Uses instanceof rather than an exact class match, so an instance of a subclass can equal a
     * plain UserSummary. The string fields are compared null-safely, and two nulls count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserSummary)) {
            return false;
        }

        UserSummary that = (UserSummary) o;

        if (totalPosts != that.totalPosts) {
            return false;
        }
        if (totalFollowers != that.totalFollowers) {
            return false;
        }
        if (totalFollowing != that.totalFollowing) {
            return false;
        }
        if (userSharing != that.userSharing) {
            return false;
        }
        if (friendSharing != that.friendSharing) {
            return false;
        }
        if (access != that.access) {
            return false;
        }
        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null) {
            return false;
        }
        if (pictureUrl != null ? !pictureUrl.equals(that.pictureUrl) : that.pictureUrl != null) {
            return false;
        }
        return userType != null ? userType.equals(that.userType) : that.userType == null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getFriendSharing() {
        return friendSharing;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public int getTotalFollowers() {
        return totalFollowers;
    }

    public int getTotalFollowing() {
        return totalFollowing;
    }

    public int getTotalPosts() {
        return totalPosts;
    }

    public int getUserSharing() {
        return userSharing;
    }

    public String getUserType() {
        return userType;
    }

    /**
     * Folds the fields in with multiplier 31; a null adds 0, and the flag adds 1 or 0. For an
     * empty summary with access true, every step gives 0 until the flag makes it 1, and the two
     * string fields after it lift it to 31 and then 961.
     */
    @Override
    public int hashCode() {
        int result = totalPosts;
        result = 31 * result + totalFollowers;
        result = 31 * result + totalFollowing;
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + userSharing;
        result = 31 * result + friendSharing;
        result = 31 * result + (access ? 1 : 0);
        result = 31 * result + (pictureUrl != null ? pictureUrl.hashCode() : 0);
        result = 31 * result + (userType != null ? userType.hashCode() : 0);
        return result;
    }

    public boolean isAccess() {
        return access;
    }

    public void setAccess(boolean access) {
        this.access = access;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setFriendSharing(int friendSharing) {
        this.friendSharing = friendSharing;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setTotalFollowers(int totalFollowers) {
        this.totalFollowers = totalFollowers;
    }

    public void setTotalFollowing(int totalFollowing) {
        this.totalFollowing = totalFollowing;
    }

    public void setTotalPosts(int totalPosts) {
        this.totalPosts = totalPosts;
    }

    public void setUserSharing(int userSharing) {
        this.userSharing = userSharing;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
