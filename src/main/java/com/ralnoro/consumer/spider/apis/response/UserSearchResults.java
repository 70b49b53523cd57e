/*
 * Results type that adds the matching users to the fields inherited from BaseResults.
 */
package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.apis.domain.MobileUser;
import com.ralnoro.consumer.spider.rest.BaseResults;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Results of userSearch: the users whose names match the query, under the JSON key "mobileUsers".
 */
public class UserSearchResults extends BaseResults {

    /**
     * Read from the key "mobileUsers"; null, not empty, when the key is absent.
     */
    @JsonProperty("mobileUsers")
    private List<MobileUser> mobileUserList;

    public List<MobileUser> getMobileUserList() {
        return mobileUserList;
    }
}
