/*
 * Community request that selects a page of posts, optionally for one user and around a boundary
 * post id or time. Every field except maxResults is a reference type and is left out of the JSON
 * while null; maxResults is a primitive, so it is always sent and defaults to 0. equals and
 * hashCode cover all six fields in addition to the superclass checks.
 */
package com.pelvivio.runner.dataset.retrofit.request.community;

import com.pelvivio.runner.dataset.retrofit.jsonutils.ISO8601TimeSerializer;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

public class UserPostsRequest extends CommunityVersionRequest {

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long userId;

    private int maxResults;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String visibility;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long boundaryPostId;

    /**
     * Written by ISO8601TimeSerializer instead of Jackson's default Date handling.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonSerialize(using = ISO8601TimeSerializer.class)
    private Date boundaryDateTime;

    /**
     * Sent under the JSON name older, not descending.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("older")
    private Boolean descending;

    public Date getBoundaryDateTime() {
        return boundaryDateTime;
    }

    public Long getBoundaryPostId() {
        return boundaryPostId;
    }

    public Boolean getDescending() {
        return descending;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public Long getUserId() {
        return userId;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setBoundaryDateTime(final Date boundaryDate) {
        boundaryDateTime = boundaryDate;
    }

    public void setBoundaryPostId(final Long boundaryPostId) {
        this.boundaryPostId = boundaryPostId;
    }

    public void setDescending(final Boolean descending) {
        this.descending = descending;
    }

    public void setMaxResults(final int maxResults) {
        this.maxResults = maxResults;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    public void setVisibility(final String visibility) {
        this.visibility = visibility;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserPostsRequest)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final UserPostsRequest that = (UserPostsRequest) o;
        // The primitive maxResults is compared with != first; each reference field below uses a
        // null-aware check in which two nulls match.
        if (maxResults != that.maxResults) {
            return false;
        }
        if (userId != null ? !userId.equals(that.userId) : that.userId != null) {
            return false;
        }
        if (boundaryPostId != null ? !boundaryPostId.equals(that.boundaryPostId) : that.boundaryPostId != null) {
            return false;
        }
        if (boundaryDateTime != null ? !boundaryDateTime.equals(that.boundaryDateTime) : that.boundaryDateTime != null) {
            return false;
        }
        if (descending != null ? !descending.equals(that.descending) : that.descending != null) {
            return false;
        }
        return visibility != null ? visibility.equals(that.visibility) : that.visibility == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = (31 * result) + (userId != null ? userId.hashCode() : 0);
        // Each step computes result = 31 * result + part; for example, if result started at 0 with
        // userId null and maxResults 20, it would become 0, then 20, then 620 if boundaryPostId is
        // null.
        result = (31 * result) + maxResults;
        result = (31 * result) + (boundaryPostId != null ? boundaryPostId.hashCode() : 0);
        result = (31 * result) + (boundaryDateTime != null ? boundaryDateTime.hashCode() : 0);
        result = (31 * result) + (descending != null ? descending.hashCode() : 0);
        // The order of fields matters here: reordering these steps changes the resulting hash
        // values.
        result = (31 * result) + (visibility != null ? visibility.hashCode() : 0);
        return result;
    }
}
