/*
 * Maps a recent-activity response. The payload sits under "getRecentActivity" and holds a list of
 * RecentActivity taken from "events", plus a count. The count is boxed and is null when absent.
 */
package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.apis.domain.RecentActivity;
import com.ralnoro.consumer.spider.rest.BaseResults;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class RecentActivitiesResults extends BaseResults {

    /**
     * The outer JSON key is "getRecentActivity", not the field name.
     */
    @JsonProperty("getRecentActivity")
    private GetRecentActivity recentActivities;

    public GetRecentActivity getRecentActivities() {
        return this.recentActivities;
    }

    public void setRecentActivities(final GetRecentActivity recentActivities) {
        this.recentActivities = recentActivities;
    }

    public static class GetRecentActivity implements Serializable {

        /**
         * Filled from the JSON array "events"; null if the key is missing.
         */
        @JsonProperty("events")
        private List<RecentActivity> activityList;

        /**
         * Boxed, so it stays null rather than 0 when absent. It is never checked against the list
         * size.
         */
        private Integer numResults;

        public List<RecentActivity> getActivityList() {
            return this.activityList;
        }

        public Integer getNumResults() {
            return this.numResults;
        }

        public void setActivityList(final List<RecentActivity> activityList) {
            this.activityList = activityList;
        }

        public void setNumResults(final Integer numResults) {
            this.numResults = numResults;
        }
    }
}
