/*
 * Carries three indexes, for a training plan, a workout and an iteration, plus a synchronized
 * flag, to bus subscribers. The private constructor leaves the static post method as the only way
 * to build one. Getters expose all four values, and toString prints them in that order.
 */
package com.pelvivio.aps.runner.eventbus;

import java.io.Serializable;

/**
 * Its instance fields are all primitives, and the static TAG is not part of serialized state, so
 * an instance can be written with ObjectOutputStream.
 */
public class WorkoutCloudDataChangedEvent implements Serializable {

    private static final String TAG = "WCDataChangedEvent";
    private boolean isSynchronized;
    private int trainingPlanIndex;
    private int workoutIndex;
    private int iterationIndex;

    /**
     * Indexes are stored as given without range checks, so negative or out-of-range values reach
     * subscribers unchanged.
     */
    private WorkoutCloudDataChangedEvent(final int trainingPlanIndex, final int workoutIndex, final int iterationIndex,
                                         final boolean isSynchronized) {
        this.trainingPlanIndex = trainingPlanIndex;
        this.workoutIndex = workoutIndex;
        this.iterationIndex = iterationIndex;
        this.isSynchronized = isSynchronized;
    }

    /**
     * Builds the event and posts it, not sticky, on the shared bus of EventBusHolder.getBus().
     */
    public static void post(final int trainingPlanIndex, final int workoutIndex, final int iterationIndex,
                            final boolean isSynchronized) {
        EventBusHolder.getBus().post(
                new WorkoutCloudDataChangedEvent(trainingPlanIndex, workoutIndex, iterationIndex, isSynchronized));
    }

    public int getIterationIndex() {
        return iterationIndex;
    }

    @SuppressWarnings("unused")
    public int getTrainingPlanIndex() {
        return trainingPlanIndex;
    }

    public int getWorkoutIndex() {
        return workoutIndex;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isSynchronized() {
        return isSynchronized;
    }

    @Override
    public String toString() {
        return "WorkoutCloudDataChangedEvent{" +
               "trainingPlanIndex=" + trainingPlanIndex +
               ", workoutIndex=" + workoutIndex +
               ", iterationIndex=" + iterationIndex +
               ", isSynchronized=" + isSynchronized +
               '}';
    }
}
