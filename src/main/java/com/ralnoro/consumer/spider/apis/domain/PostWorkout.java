/*
 * Read-only holder for the workout a feed post refers to: its numeric id, name, message, distance,
 * duration and pace. The values are stored as read, with no unit conversion in this class.
 */
package com.ralnoro.consumer.spider.apis.domain;

import java.io.Serializable;

/**
 * Workout summary attached to a feed post.
 */
public class PostWorkout implements Serializable {

    private long workoutId;
    private double distance;
    private long duration;
    /**
     * Pace is a separate value from the server and is not computed from distance and duration
     * here.
     */
    private double pace;
    private String workoutName;
    private String message;

    public long getWorkoutId() {
        return workoutId;
    }

    public double getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }

    public double getPace() {
        return pace;
    }

    public String getWorkoutName() {
        return workoutName;
    }

    public String getMessage() {
        return message;
    }
}
