/*
 * Names one workout iteration, adding an iteration number to the workout name and training plan id
 * it inherits.
 */
package com.ralnoro.consumer.spider.apis.request;

public class DeleteEnduranceWorkoutRequest extends NameOfEnduranceWorkoutRequest {
    private int iteration;

    /**
     * Chains through the parent checks for class, app name, version, workout name and plan id,
     * then compares the iteration.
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

        DeleteEnduranceWorkoutRequest that = (DeleteEnduranceWorkoutRequest) other;

        return iteration == that.iteration;
    }

    public int getIteration() {
        return iteration;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + iteration;
        return result;
    }

    public void setIteration(int iteration) {
        this.iteration = iteration;
    }
}
