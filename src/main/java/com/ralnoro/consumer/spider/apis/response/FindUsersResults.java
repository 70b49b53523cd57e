/*
 * Maps a user-search response, whose payload sits under "findUsersForConnections". The payload is
 * a FindedUsers holding a count and a list of MobileUser read from "mobileUsers".
 */
package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.apis.domain.MobileUser;
import com.ralnoro.consumer.spider.rest.BaseResults;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Unknown keys at this outer level are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FindUsersResults extends BaseResults {

    /**
     * The JSON key differs from the field name, so both must be changed together.
     */
    @JsonProperty("findUsersForConnections")
    private FindedUsers userResults;

    public FindedUsers getUserResults() {
        return this.userResults;
    }

    public void setUserResults(final FindedUsers userResults) {
        this.userResults = userResults;
    }

    @JsonIgnoreProperties
    public static class FindedUsers implements Serializable {

        private Integer numResults;

        /**
         * Read from "mobileUsers"; null if the key is missing.
         */
        @JsonProperty("mobileUsers")
        private List<MobileUser> users;

        public Integer getNumResults() {
            return this.numResults;
        }

        public List<MobileUser> getUsers() {
            return this.users;
        }

        public void setNumResults(final Integer numResults) {
            this.numResults = numResults;
        }

        public void setUsers(final List<MobileUser> users) {
            this.users = users;
        }
    }
}
