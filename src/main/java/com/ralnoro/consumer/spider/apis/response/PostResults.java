/*
 * Wraps the details of a single Post. equals and hashCode depend only on that post, so Post's own
 * equals decides whether two results match.
 */
package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.apis.domain.Post;
import com.ralnoro.consumer.spider.rest.BaseResults;

public class PostResults extends BaseResults {

    private Post postDetails;

    @SuppressWarnings({"SimplifiableIfStatement", "unchecked"})
    @Override
    public boolean equals(final Object o) {
        if ( this == o ) return true;
        // Exact class match, so a subclass instance is never equal to this one.
        if ( o == null || PostResults.class != o.getClass() ) return false;

        final PostResults that = (PostResults) o;

        // Read as: equal when both posts are null, or when both are set and equal. Fields from
        // BaseResults play no part.
        return !( postDetails != null ? !postDetails.equals(that.postDetails) :
                that.postDetails != null );
    }

    public Post getPostDetails() {
        return this.postDetails;
    }

    @Override
    public int hashCode() {
        return this.postDetails != null ? this.postDetails.hashCode() : 0;
    }

    public void setPostDetails(final Post postDetails) {
        this.postDetails = postDetails;
    }
}
