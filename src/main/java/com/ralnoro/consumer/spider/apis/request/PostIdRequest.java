/*
 * Names one post by its id on top of the inherited app name and API version; CommentRequest
 * extends it.
 */
package com.ralnoro.consumer.spider.apis.request;

public class PostIdRequest extends FitnessRequest {
    /**
     * A boxed Long, so it can be left null; null only equals null and hashes as 0.
     */
    private Long postId;

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        if (!super.equals(other)) {
            return false;
        }

        PostIdRequest that = (PostIdRequest) other;

        return postId != null ? postId.equals(that.postId) : that.postId == null;
    }

    public Long getPostId() {
        return postId;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (postId != null ? postId.hashCode() : 0);
        return result;
    }

    public void setPostId(Long postId) {
        this.postId = postId;
    }
}
