/*
 * Wraps a list of CloudWorkout items and posts it on the shared bus. The list is kept by reference
 * and shown only in toString.
 */
package com.pelvivio.aps.runner.eventbus;

import com.pelvivio.aps.runner.model.data.CloudWorkout;

import java.util.Arrays;
import java.util.List;

public class WorkoutsChangedEvent {

    private List<CloudWorkout> workouts;

    private WorkoutsChangedEvent(List<CloudWorkout> workouts) {
        this.workouts = workouts;
    }

    public static void post(List<CloudWorkout> workouts) {
        EventBusHolder.getBus().post(new WorkoutsChangedEvent(workouts));
    }

    @Override
    public String toString() {
        return "WorkoutsChangedEvent{" +
               "mWorkouts=" + (workouts == null ? "null" : Arrays.toString(workouts.toArray())) +
               '}';
    }
}
