/*
 * Holds the query for a page of posts: an optional boundary, given as a time or a post id, a
 * direction flag, a page size and optional user and visibility filters. Jackson serializes it,
 * dropping each null optional field and writing the time through the project's
 * ISO8601TimeSerializer. equals and hashCode cover the same six fields plus the parent's, so the
 * two stay consistent when any field changes.
 */
package com.ralnoro.consumer.spider.apis.request;

import com.ralnoro.consumer.spider.rest.ISO8601TimeSerializer;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

public class UserPostsRequest extends FitnessRequest {

    /**
     * Omitted from the JSON when null; otherwise written by ISO8601TimeSerializer rather than
     * Jackson's default date form.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonSerialize(using = ISO8601TimeSerializer.class)
    private Date boundaryDateTime;

    /**
     * Null means no post-id boundary and leaves the key out of the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long boundaryPostId;

    /**
     * Sent under the JSON name "older", so a maintainer searching the payload will not find
     * "descending".
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("older")
    private Boolean descending;

    /**
     * Primitive, so it is always sent and is 0 if never set.
     */
    private int maxResults;

    /**
     * Boxed so that an unset user leaves the key out, unlike the primitive id in UserIdRequest.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long userId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String visibility;

    @SuppressWarnings("OverlyStrongTypeCast")
    @Override
    public boolean equals(final Object o) {
        if ( this == o ) return true;
        // An instanceof test rather than a getClass test, so an instance of a subclass can pass
        // this step.
        if ( !(o instanceof UserPostsRequest) ) return false;
        // Parent fields are checked before any field of this class.
        if ( !super.equals(o) ) return false;

        final UserPostsRequest that = (UserPostsRequest) o;
        if ( maxResults != that.maxResults ) return false;
        // Each boxed field counts as equal when both sides are null or both hold equal values.
        if ( userId != null ? !userId.equals(that.userId) : that.userId != null ) return false;
        if ( boundaryPostId != null ? !boundaryPostId.equals(that.boundaryPostId) :
                that.boundaryPostId != null ) { return false; }
        if ( boundaryDateTime != null ? !boundaryDateTime.equals(that.boundaryDateTime) :
                that.boundaryDateTime != null ) { return false; }
        if ( descending != null ? !descending.equals(that.descending) : that.descending != null ) {
            return false;
        }
        return visibility != null ? visibility.equals(that.visibility) : that.visibility == null;

    }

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

    @Override
    public int hashCode() {
        // Starts from the parent hash and mixes in each field with the factor 31, using 0 for a
        // null field.
        int result = super.hashCode();
        result = 31 * result + ( userId != null ? userId.hashCode() : 0 );
        result = 31 * result + maxResults;
        result = 31 * result + ( boundaryPostId != null ? boundaryPostId.hashCode() : 0 );
        result = 31 * result + ( boundaryDateTime != null ? boundaryDateTime.hashCode() : 0 );
        result = 31 * result + ( descending != null ? descending.hashCode() : 0 );
        result = 31 * result + ( visibility != null ? visibility.hashCode() : 0 );
        return result;
    }

    public void setBoundaryDateTime(final Date boundaryDateTime) {
        this.boundaryDateTime = boundaryDateTime;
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
}
