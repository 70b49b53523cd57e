/*
 * Sends a list of post ids with the inherited app name and API version.
 */
package com.ralnoro.consumer.spider.apis.request;

import java.util.List;

public class PostIdsRequest extends FitnessRequest {
    private List<Long> ids;

    /**
     * The instanceof test here is looser than an exact class match, but the parent's equals still
     * demands the exact same class. The id lists are then compared in order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PostIdsRequest)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        PostIdsRequest that = (PostIdsRequest) o;

        return ids != null ? ids.equals(that.ids) : that.ids == null;
    }

    public List<Long> getIds() {
        return ids;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (ids != null ? ids.hashCode() : 0);
        return result;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}
