/*
 * Wraps a list of News items and posts it on the shared bus. The list is kept by reference and
 * shown only through toString.
 */
package com.pelvivio.aps.runner.eventbus;

import com.pelvivio.aps.runner.model.data.News;

import java.util.Arrays;
import java.util.List;

public class RecentActivitiesChangedEvent {

    private List<News> activities;

    private RecentActivitiesChangedEvent(List<News> activities) {
        this.activities = activities;
    }

    public static void post(List<News> activities) {
        EventBusHolder.getBus().post(new RecentActivitiesChangedEvent(activities));
    }

    @Override
    public String toString() {
        return "RecentActivityChangedEvent{" +
               "mActivities=" + (activities == null ? "null" : Arrays.toString(activities.toArray()))
               +
               '}';
    }
}
