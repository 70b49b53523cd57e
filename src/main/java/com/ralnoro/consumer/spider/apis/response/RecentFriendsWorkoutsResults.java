package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.apis.domain.RecentFriendsWorkouts;
import com.ralnoro.consumer.spider.rest.BaseResults;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Wraps the RecentFriendsWorkouts payload, which the response carries under the key
 * "getRecentFriendsWorkouts".
 */
public class RecentFriendsWorkoutsResults extends BaseResults {

    /**
     * The JSON key differs from the field name, so a rename must keep this annotation.
     */
    @JsonProperty("getRecentFriendsWorkouts")
    private RecentFriendsWorkouts workouts;

    public RecentFriendsWorkouts getWorkouts() {
        return this.workouts;
    }

    public void setWorkouts(final RecentFriendsWorkouts workouts) {
        this.workouts = workouts;
    }
}
