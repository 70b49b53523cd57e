/*
 * Payload for a recent activity feed. The reply's getRecentActivity object holds an events list
 * and a count, and getEntity returns that list, or null when the object is absent.
 */
package com.pelvivio.runner.dataset.retrofit.response.community;

import com.pelvivio.runner.dataset.retrofit.response.BaseResults;
import com.ralnoro.consumer.spider.apis.domain.RecentActivity;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class RecentActivitiesResults extends BaseResults<List<RecentActivity>> {

    /**
     * The JSON key getRecentActivity maps here, so the expected shape is {"getRecentActivity":
     * {"events": [...], "numResults": n}}.
     */
    @JsonProperty("getRecentActivity")
    private GetRecentActivity recentActivities;

    public GetRecentActivity getRecentActivities() {
        return recentActivities;
    }

    public void setRecentActivities(GetRecentActivity recentActivities) {
        this.recentActivities = recentActivities;
    }

    @Override
    public List<RecentActivity> getEntity() {
        // Reads the nested field directly, so the result is null when either the wrapper or its
        // events list is missing.
        return recentActivities != null ? recentActivities.activityList : null;
    }

    public static class GetRecentActivity implements Serializable {

        @JsonProperty("events")
        private List<RecentActivity> activityList;

        /**
         * Boxed, so a reply without numResults leaves it null instead of 0.
         */
        private Integer numResults;

        public List<RecentActivity> getActivityList() {
            return activityList;
        }

        public Integer getNumResults() {
            return numResults;
        }

        public void setActivityList(List<RecentActivity> activityList) {
            this.activityList = activityList;
        }

        public void setNumResults(Integer numResults) {
            this.numResults = numResults;
        }
    }
}
