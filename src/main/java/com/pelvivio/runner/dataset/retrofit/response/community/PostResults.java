/*
 * Payload holding a single post that getEntity returns as-is. Equality and hash code depend only
 * on that post, and two payloads with null posts count as equal.
 */
package com.pelvivio.runner.dataset.retrofit.response.community;

import com.pelvivio.runner.dataset.retrofit.response.BaseResults;
import com.pelvivio.runner.pojo.Post;

public class PostResults extends BaseResults<Post> {

    private Post postDetails;

    /**
     * Equal only when both objects are the same class and their posts are either both null or
     * equal by Post.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PostResults that = (PostResults) o;

        if (postDetails != null ? !postDetails.equals(that.postDetails) : that.postDetails != null) return false;

        return true;
    }

    public Post getPostDetails() {
        return postDetails;
    }

    @Override
    public int hashCode() {
        // A null post hashes to 0, which keeps two null-post payloads, already equal, on the same
        // hash.
        return postDetails != null ? postDetails.hashCode() : 0;
    }

    public void setPostDetails(Post postDetails) {
        this.postDetails = postDetails;
    }

    @Override
    public Post getEntity() {
        return postDetails;
    }
}
