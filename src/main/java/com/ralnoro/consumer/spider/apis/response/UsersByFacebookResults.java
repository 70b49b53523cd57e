/*
 * Response body for a Facebook-based user lookup, wrapping a nested object that carries a result
 * count and the list of MobileUser entries read from the mobileUsers property.
 */
package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.apis.domain.MobileUser;
import com.ralnoro.consumer.spider.rest.BaseResults;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class UsersByFacebookResults extends BaseResults {

    /**
     * Has no JsonProperty, so Jackson maps it by the name taken from its getter and setter.
     */
    private FindUsersByFacebookInfo findUsersByFacebookInfo;

    public FindUsersByFacebookInfo getFindUsersByFacebookInfo() {
        return findUsersByFacebookInfo;
    }

    public void setFindUsersByFacebookInfo(FindUsersByFacebookInfo findUsersByFacebookInfo) {
        this.findUsersByFacebookInfo = findUsersByFacebookInfo;
    }

    public static class FindUsersByFacebookInfo implements Serializable {

        /**
         * Set straight from the response; nothing here ties it to the size of users.
         */
        private Integer numResults;

        @JsonProperty(value = "mobileUsers")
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
