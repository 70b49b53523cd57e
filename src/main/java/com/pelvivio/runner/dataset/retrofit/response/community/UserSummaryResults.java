/*
 * Wraps one user summary read from the JSON key userSummaryResult and returns it unchanged as the
 * entity.
 */
package com.pelvivio.runner.dataset.retrofit.response.community;

import com.pelvivio.runner.dataset.retrofit.response.BaseResults;
import com.ralnoro.consumer.spider.apis.domain.UserSummary;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UserSummaryResults extends BaseResults<UserSummary> {

    @JsonProperty("userSummaryResult")
    private UserSummary userSummary;

    /**
     * Equal only for the same class with summaries that are both null or equal by
     * UserSummary.equals; hashCode uses the same field, so equal objects hash alike and a null
     * summary gives 0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserSummaryResults that = (UserSummaryResults) o;

        if (userSummary != null ? !userSummary.equals(that.userSummary) : that.userSummary != null) return false;

        return true;
    }

    public UserSummary getUserSummary() {
        return userSummary;
    }

    @Override
    public int hashCode() {
        return userSummary != null ? userSummary.hashCode() : 0;
    }

    public void setUserSummary(UserSummary userSummary) {
        this.userSummary = userSummary;
    }

    @Override
    public UserSummary getEntity() {
        return userSummary;
    }
}
