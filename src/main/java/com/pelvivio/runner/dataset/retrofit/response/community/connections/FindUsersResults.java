/*
 * Payload for a user search: the JSON key findUsersForConnections maps to a FindedUsers holder
 * with a count and a user list. Unlike the list-typed payloads, getEntity returns the whole
 * holder, so callers get both the count and the users.
 */
package com.pelvivio.runner.dataset.retrofit.response.community.connections;

import com.pelvivio.runner.dataset.retrofit.response.BaseResults;
import com.pelvivio.runner.pojo.MobileUser;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class FindUsersResults extends BaseResults<FindUsersResults.FindedUsers> {

    @JsonProperty("findUsersForConnections")
    private FindedUsers userResults;

    public FindedUsers getUserResults() {
        return userResults;
    }

    public void setUserResults(FindedUsers userResults) {
        this.userResults = userResults;
    }

    @Override
    public FindedUsers getEntity() {
        return userResults;
    }

    @JsonIgnoreProperties
    public static class FindedUsers implements Serializable {

        /**
         * Boxed, so it stays null when the reply has no numResults key.
         */
        private Integer numResults;
        /**
         * Filled from the JSON key mobileUsers rather than from the field name users.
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
