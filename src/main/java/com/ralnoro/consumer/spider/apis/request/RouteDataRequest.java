/*
 * Carries a training plan id, workout name, iteration and device OS on top of the inherited app
 * name and API version.
 */
package com.ralnoro.consumer.spider.apis.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RouteDataRequest extends FitnessRequest {
    /**
     * Keyed as "trainingPlan" in JSON, like the plan id in NameOfEnduranceWorkoutRequest.
     */
    @JsonProperty("trainingPlan")
    private String trainingPlanId;

    private String workoutName;
    private int iteration;
    /**
     * Starts as "android" for every new request unless the setter replaces it.
     */
    private String deviceOs = "android";

    public String getDeviceOs() {
        return deviceOs;
    }

    public int getIteration() {
        return iteration;
    }

    public String getTrainingPlanId() {
        return trainingPlanId;
    }

    public String getWorkoutName() {
        return workoutName;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public void setIteration(int iteration) {
        this.iteration = iteration;
    }

    public void setTrainingPlanId(String trainingPlanId) {
        this.trainingPlanId = trainingPlanId;
    }

    public void setWorkoutName(String workoutName) {
        this.workoutName = workoutName;
    }
}
