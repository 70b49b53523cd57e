/*
 * Read-only bean for one workout, with getters only. The completion date is the only field with a
 * custom deserializer, and every number keeps the type it is declared with.
 */
package com.ralnoro.consumer.spider.apis.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ralnoro.consumer.spider.rest.UTCTimeDeserializer;

import java.io.Serializable;
import java.util.Date;

/**
 * One saved workout as getEnduranceWorkoutsForUsers returns it.
 */
public class EnduranceWorkout implements Serializable {

    private String workoutName;
    private String trainingPlan;
    /**
     * Primitive, so a missing iteration reads as 0.
     */
    private int iteration;
    /**
     * Sent as text like "Tue Mar 04 10:15:30 UTC 2014".
     */
    @JsonDeserialize(using = UTCTimeDeserializer.class)
    private Date completionDate;
    /**
     * Primitives, so an absent elapsed time, distance or average pace reads as 0 and cannot be
     * told apart from a real zero.
     */
    private double elapsedTime;
    private double distance;
    private double averagePace;
    /**
     * Boxed, unlike the totals above: the walk and jog values and feeling stay null when the
     * workout has none, so callers must check them before unboxing.
     */
    private Double walkDistance;
    private Double jogDistance;
    private Double averageWalkPace;
    private Double averageJogPace;
    private Integer feeling;
    private String message;
    private String guid;
    /**
     * An int, so it cannot hold fractional calories, and an absent value reads as 0.
     */
    private int calories;
    private String visibility;

    public String getWorkoutName() {
        return workoutName;
    }

    public String getTrainingPlan() {
        return trainingPlan;
    }

    public int getIteration() {
        return iteration;
    }

    public Date getCompletionDate() {
        return completionDate;
    }

    public double getElapsedTime() {
        return elapsedTime;
    }

    public double getDistance() {
        return distance;
    }

    public double getAveragePace() {
        return averagePace;
    }

    public Double getWalkDistance() {
        return walkDistance;
    }

    public Double getJogDistance() {
        return jogDistance;
    }

    public Double getAverageWalkPace() {
        return averageWalkPace;
    }

    public Double getAverageJogPace() {
        return averageJogPace;
    }

    public Integer getFeeling() {
        return feeling;
    }

    public String getMessage() {
        return message;
    }

    public String getGuid() {
        return guid;
    }

    public int getCalories() {
        return calories;
    }

    public String getVisibility() {
        return visibility;
    }
}
