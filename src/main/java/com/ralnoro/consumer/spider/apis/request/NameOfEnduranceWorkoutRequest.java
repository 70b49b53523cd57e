/*
 * Identifies one endurance workout by name and training plan id, with the inherited app name and
 * API version; DeleteEnduranceWorkoutRequest builds on it.
 */
package com.ralnoro.consumer.spider.apis.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NameOfEnduranceWorkoutRequest extends FitnessRequest {
    private String workoutName;

    /**
     * Keyed as "trainingPlan" in JSON rather than by the field name.
     */
    @JsonProperty("trainingPlan")
    private String trainingPlanId;

    /**
     * Checks for an exact class match first, then the parent's app name and version, then the
     * workout name and plan id, both compared null-safely.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        if (!super.equals(other)) {
            return false;
        }

        NameOfEnduranceWorkoutRequest that = (NameOfEnduranceWorkoutRequest) other;

        if (workoutName != null ? !workoutName.equals(that.workoutName) : that.workoutName != null) {
            return false;
        }
        return trainingPlanId != null ? trainingPlanId.equals(that.trainingPlanId) : that.trainingPlanId == null;
    }

    public String getTrainingPlanId() {
        return trainingPlanId;
    }

    public String getWorkoutName() {
        return workoutName;
    }

    /**
     * Extends the parent hash with the two strings in the same order as equals, so subclasses can
     * chain onto it in turn.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (workoutName != null ? workoutName.hashCode() : 0);
        result = 31 * result + (trainingPlanId != null ? trainingPlanId.hashCode() : 0);
        return result;
    }

    public void setTrainingPlanId(String trainingPlanId) {
        this.trainingPlanId = trainingPlanId;
    }

    public void setWorkoutName(String workoutName) {
        this.workoutName = workoutName;
    }
}
