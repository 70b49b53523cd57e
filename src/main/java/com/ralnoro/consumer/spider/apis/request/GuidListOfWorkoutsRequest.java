/*
 * Sends a list of workout GUIDs, each wrapped in a Guid object, with the inherited app name and
 * API version.
 */
package com.ralnoro.consumer.spider.apis.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class GuidListOfWorkoutsRequest extends FitnessRequest {
    /**
     * Written to and read from JSON under the key "guids".
     */
    @JsonProperty("guids")
    private List<Guid> guidList;

    /**
     * Compares the lists with List.equals. Guid does not override equals, so elements match only
     * when both lists hold the same Guid objects.
     */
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

        GuidListOfWorkoutsRequest that = (GuidListOfWorkoutsRequest) other;

        return guidList != null ? guidList.equals(that.guidList) : that.guidList == null;
    }

    public List<Guid> getGuidList() {
        return guidList;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (guidList != null ? guidList.hashCode() : 0);
        return result;
    }

    public void setGuidList(List<Guid> guidList) {
        this.guidList = guidList;
    }

    /**
     * Holds one GUID string. It has no equals or hashCode of its own, so it uses identity from
     * Object.
     */
    public static class Guid implements Serializable {
        private String guid;

        public Guid(String guid) {
            this.guid = guid;
        }

        public String getGuid() {
            return guid;
        }

        public void setGuid(String guid) {
            this.guid = guid;
        }
    }
}
