/*
 * Payload for a lookup by Facebook details: the findUsersByFacebookInfo object holds a count and a
 * mobileUsers list, and getEntity returns that list. Both classes skip unknown JSON keys, so extra
 * reply fields are ignored.
 */
package com.pelvivio.runner.dataset.retrofit.response.community.connections;

import com.pelvivio.runner.dataset.retrofit.response.BaseResults;
import com.pelvivio.runner.pojo.MobileUser;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class UsersByFacebookResults extends BaseResults<List<MobileUser>> {

    private FindUsersByFacebookInfo findUsersByFacebookInfo;

    public FindUsersByFacebookInfo getFindUsersByFacebookInfo() {
        return findUsersByFacebookInfo;
    }

    public void setFindUsersByFacebookInfo(FindUsersByFacebookInfo findUsersByFacebookInfo) {
        this.findUsersByFacebookInfo = findUsersByFacebookInfo;
    }

    @Override
    public List<MobileUser> getEntity() {
        // Returns null when the wrapper is absent and the list as decoded otherwise, so callers
        // must handle null rather than expect an empty list.
        return findUsersByFacebookInfo != null ? findUsersByFacebookInfo.getUsers() : null;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FindUsersByFacebookInfo implements Serializable {

        /**
         * Boxed count that stays null when the key is missing; nothing here checks it against the
         * list length.
         */
        private Integer numResults;
        /**
         * Maps the JSON key mobileUsers onto this field.
         */
        @JsonProperty("mobileUsers")
        private List<MobileUser> users;

        public Integer getNumResults() {
            return numResults;
        }

        public List<MobileUser> getUsers() {
            return users;
        }

        public void setNumResults(Integer numResults) {
            this.numResults = numResults;
        }

        public void setUsers(List<MobileUser> users) {
            this.users = users;
        }
    }
}
