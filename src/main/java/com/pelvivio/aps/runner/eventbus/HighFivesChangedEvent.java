/*
 * Wraps a list of workout high fives and posts it on the shared bus. The list is kept by reference
 * and read back through getHighFives.
 */
package com.pelvivio.aps.runner.eventbus;

import com.pelvivio.aps.runner.model.data.WorkoutHighFive;

import java.util.Arrays;
import java.util.List;

public class HighFivesChangedEvent {

    private List<WorkoutHighFive> highFives;

    private HighFivesChangedEvent(List<WorkoutHighFive> highFives) {
        this.highFives = highFives;
    }

    public List<WorkoutHighFive> getHighFives() {
        return highFives;
    }

    @Override
    public String toString() {
        return "HighFivesChangedEvent{" +
               "mHighFives=" + (highFives == null ? "null" : Arrays.toString(highFives.toArray())) +
               '}';
    }

    public static void post(List<WorkoutHighFive> highFives) {
        EventBusHolder.getBus().post(new HighFivesChangedEvent(highFives));
    }
}
