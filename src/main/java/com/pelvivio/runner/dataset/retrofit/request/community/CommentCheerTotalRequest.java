/*
 * Community request that sends a list of guids, each wrapped in its own object.
 */
package com.pelvivio.runner.dataset.retrofit.request.community;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CommentCheerTotalRequest extends CommunityVersionRequest {

    @JsonProperty("guids")
    private List<Guid> guidList;

    public CommentCheerTotalRequest() {
        super();
    }

    public List<Guid> getGuidList() {
        return guidList;
    }

    /**
     * Replaces any earlier list and wraps each string, so ["a","b"] serializes as guids
     * [{"guid":"a"},{"guid":"b"}]; a null list throws NullPointerException in the loop.
     */
    public void setGuidList(final List<String> stringList) {
        guidList = new ArrayList<>();
        for(String guid: stringList) {
            guidList.add(new Guid(guid));
        }
    }

    /**
     * Wrapper that gives each guid its own JSON object, read through getGuid.
     */
    static class Guid implements Serializable {

        private String guid;

        Guid(final String guid) {
            this.guid = guid;
        }

        public String getGuid() {
            return guid;
        }
    }
}
