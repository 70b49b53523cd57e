/*
 * Maps a response listing endurance workouts for several users. The same key
 * "enduranceWorkoutsForUsers" is used twice. It first selects the wrapper object in the response,
 * and then the list of EnduranceWorkoutUser entries inside that wrapper. The wrapper also carries
 * a result count.
 */
package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.apis.domain.EnduranceWorkoutUser;
import com.ralnoro.consumer.spider.rest.BaseResults;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class EnduranceWorkoutsForUsersResults extends BaseResults {

    /**
     * Outer use of the shared key "enduranceWorkoutsForUsers"; the inner list uses the same name
     * one level down.
     */
    @JsonProperty("enduranceWorkoutsForUsers")
    private EnduranceWorkouts enduranceWorkouts;

    public EnduranceWorkouts getEnduranceWorkouts() {
        return this.enduranceWorkouts;
    }

    public void setEnduranceWorkouts(final EnduranceWorkouts enduranceWorkouts) {
        this.enduranceWorkouts = enduranceWorkouts;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static class EnduranceWorkouts implements Serializable {
        @JsonProperty("enduranceWorkoutsForUsers")
        private List<EnduranceWorkoutUser> enduranceWorkouts;

        /**
         * Primitive count, 0 if absent; it is never compared with the list size.
         */
        private int numResults;

        public List<EnduranceWorkoutUser> getEnduranceWorkouts() {
            return this.enduranceWorkouts;
        }

        public int getNumResults() {
            return this.numResults;
        }

        public void setEnduranceWorkouts(final List<EnduranceWorkoutUser> enduranceWorkouts) {
            this.enduranceWorkouts = enduranceWorkouts;
        }

        public void setNumResults(final int numResults) {
            this.numResults = numResults;
        }
    }
}
