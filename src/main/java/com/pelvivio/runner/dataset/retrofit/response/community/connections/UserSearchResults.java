/*
 * Reply that nests the matches one level deep: the userSearch object holds a result count and the
 * mobileUsers list, and getEntity unwraps straight to that list.
 */
package com.pelvivio.runner.dataset.retrofit.response.community.connections;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvivio.runner.dataset.retrofit.response.BaseResults;
import com.pelvivio.runner.pojo.MobileUser;

import java.io.Serializable;
import java.util.List;

/**
 * Users matching a search query; same shape as FindUsersResults, under the JSON key userSearch.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserSearchResults extends BaseResults<List<MobileUser>> {

    /**
     * The annotation ties the JSON key to this field, so the Java name can change without breaking
     * parsing.
     */
    @JsonProperty("userSearch")
    private FoundUsers foundUsers;

    public FoundUsers getFoundUsers() {
        return foundUsers;
    }

    public void setFoundUsers(FoundUsers foundUsers) {
        this.foundUsers = foundUsers;
    }

    /**
     * Null when userSearch is absent; the inner list may also be null.
     */
    @Override
    public List<MobileUser> getEntity() {
        // Two nulls are possible: {} gives null because the wrapper is missing, and
        // {userSearch:{numResults:0}} gives null because the list is missing; neither gives an
        // empty list.
        return foundUsers != null ? foundUsers.getUsers() : null;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FoundUsers implements Serializable {

        /**
         * The count as the server sent it; nothing here compares it with the size of the list.
         */
        private Integer numResults;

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
