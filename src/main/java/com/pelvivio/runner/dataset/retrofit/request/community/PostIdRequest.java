/*
 * Community request that names a single post by id, with equals and hashCode that include that id.
 */
package com.pelvivio.runner.dataset.retrofit.request.community;

public class PostIdRequest extends CommunityVersionRequest {

    private Long postId;

    public Long getPostId() {
        return postId;
    }

    public void setPostId(final Long postId) {
        this.postId = postId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a
        // PostIdRequest.
        if (o == null || PostIdRequest.class != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final PostIdRequest request = (PostIdRequest) o;
        // Null-aware comparison: two null ids match, while a null id and a non-null id do not.
        if (postId != null ? !postId.equals(request.postId) : request.postId != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null id contributes 0 to the hash.
        result = (31 * result) + (postId != null ? postId.hashCode() : 0);
        return result;
    }
}
