/*
 * Community request that names one user; the id is left out of the JSON while it is null.
 */
package com.pelvivio.runner.dataset.retrofit.request.community;

import com.fasterxml.jackson.annotation.JsonInclude;

public class UserIdRequest extends CommunityVersionRequest {

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Long userId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Equality here depends on userId alone: two instances with equal ids, or with both ids
        // null, are equal.
        if (!(o instanceof UserIdRequest)) {
            return false;
        }

        final UserIdRequest that = (UserIdRequest) o;
        return userId != null ? userId.equals(that.userId) : that.userId == null;

    }

    @Override
    public int hashCode() {
        // Consistent with equals, the hash comes from userId only, with 0 for null.
        return userId != null ? userId.hashCode() : 0;
    }
}
