/*
 * Request body asking for comment and high-five totals. The list is written under the key "guids"
 * as an array of objects, for example two ids become [{"guid":"a"},{"guid":"b"}].
 */
package com.ralnoro.consumer.spider.apis.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Asks for the comment and high-five totals of the workouts named by GUID; each id is sent as an
 * object with a single "guid" field.
 */
public class CommentCheerTotalRequest extends FitnessRequest {

    @JsonProperty("guids")
    private List<Guid> guidList;

    public List<Guid> getGuidList() {
        return guidList;
    }

    public void setGuidList(List<Guid> guidList) {
        this.guidList = guidList;
    }

    /**
     * Has no no-argument constructor, so Jackson can write it but cannot read it back without
     * extra configuration.
     */
    public static class Guid implements Serializable {

        private String guid;

        public Guid(String guid) {
            this.guid = guid;
        }

        public String getGuid() {
            return guid;
        }
    }
}
