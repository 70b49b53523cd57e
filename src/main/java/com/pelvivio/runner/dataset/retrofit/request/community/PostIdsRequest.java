/*
 * Community request that carries a list of post ids, with equals and hashCode that include the
 * list.
 */
package com.pelvivio.runner.dataset.retrofit.request.community;

import java.util.List;

public class PostIdsRequest extends CommunityVersionRequest {

    private List<Long> ids;

    public PostIdsRequest() {
        super();
    }

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(final List<Long> ids) {
        this.ids = ids;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        // The instanceof check also accepts subclasses of PostIdsRequest, and a null o fails it.
        if (!(o instanceof PostIdsRequest))
            return false;
        if (!super.equals(o))
            return false;

        final PostIdsRequest request = (PostIdsRequest) o;
        // List equality goes element by element and in order, so [1,2] and [2,1] differ; two null
        // lists match.
        return ids != null ? ids.equals(request.ids) : request.ids == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = (31 * result) + (ids != null ? ids.hashCode() : 0);
        return result;
    }
}
