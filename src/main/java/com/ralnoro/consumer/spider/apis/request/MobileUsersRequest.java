/*
 * Sends a list of numeric user ids with the inherited app name and API version.
 */
package com.ralnoro.consumer.spider.apis.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class MobileUsersRequest extends FitnessRequest {
    /**
     * Keyed as "userIds" in JSON.
     */
    @JsonProperty("userIds")
    private List<Long> mobileUserIdList;

    public List<Long> getMobileUserIdList() {
        return mobileUserIdList;
    }

    public void setMobileUserIdList(List<Long> mobileUserIdList) {
        this.mobileUserIdList = mobileUserIdList;
    }
}
