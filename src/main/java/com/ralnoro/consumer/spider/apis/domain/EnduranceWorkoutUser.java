/*
 * Read-only holder pairing one user's id, kept as a string, with that user's list of endurance
 * workouts; neither field has a setter, so both are filled only by deserialization.
 */
package com.ralnoro.consumer.spider.apis.domain;

import java.io.Serializable;
import java.util.List;

/**
 * The saved workouts of one user in getEnduranceWorkoutsForUsers.
 */
public class EnduranceWorkoutUser implements Serializable {

    private String userId;
    private List<EnduranceWorkout> enduranceWorkouts;

    public String getUserId() {
        return userId;
    }

    public List<EnduranceWorkout> getEnduranceWorkouts() {
        return enduranceWorkouts;
    }
}
