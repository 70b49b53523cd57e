/*
 * Response body for a workout's high fives: the getWorkoutHighFives object becomes a nested holder
 * with a list of WorkoutHighFive.
 */
package com.ralnoro.consumer.spider.apis.response;

import com.ralnoro.consumer.spider.apis.domain.WorkoutHighFive;
import com.ralnoro.consumer.spider.rest.BaseResults;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class WorkoutHighFivesResults extends BaseResults {

    @JsonProperty(value = "getWorkoutHighFives")
    private GetWorkoutHighFives workoutHighFives;

    public GetWorkoutHighFives getWorkoutHighFives() {
        return workoutHighFives;
    }

    public void setWorkoutHighFives(GetWorkoutHighFives workoutHighFives) {
        this.workoutHighFives = workoutHighFives;
    }

    public static class GetWorkoutHighFives implements Serializable{

        /**
         * Has no JsonProperty, so it binds to the highFives name from its getter and setter; if
         * the property is absent the list stays null.
         */
        private List<WorkoutHighFive> highFives;

        public List<WorkoutHighFive> getHighFives() {
            return highFives;
        }

        public void setHighFives(List<WorkoutHighFive> highFives) {
            this.highFives = highFives;
        }
    }
}
