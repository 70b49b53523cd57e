/*
 * Community request that carries a list of user ids, written to JSON under the name userIds.
 */
package com.pelvivio.runner.dataset.retrofit.request.community;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class MobileUsersRequest extends CommunityVersionRequest {

    @JsonProperty("userIds")
    private List<Long> mobileUserIdList;

    public MobileUsersRequest() {
        super();
    }

    public List<Long> getMobileUserIdList() {
        return mobileUserIdList;
    }

    /**
     * Keeps the caller's list reference rather than a copy; a null list is stored as it is.
     */
    public void setMobileUserIdList(List<Long> mobileUserIdList) {
        this.mobileUserIdList = mobileUserIdList;
    }
}
