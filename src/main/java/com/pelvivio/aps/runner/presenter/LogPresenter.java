/*
 * Turns the totals computed by a WorkoutHistoryPresenter into the Summary the log pages display.
 * It holds the hosting activity only weakly, so the presenter never keeps a finished activity
 * alive. getActivity returns null before attach and after the activity has been collected. Each
 * getSummary call asks the history presenter anew; nothing is cached.
 */
package com.pelvivio.aps.runner.presenter;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Presenter of the workout log tab, owned by TabWorkoutLogActivity and reached by the log's
 * statistic pages. Totals are worked out by {@link WorkoutHistoryPresenter#buildSummary(Context)}.
 */
public class LogPresenter {
    private final WorkoutHistoryPresenter history = new WorkoutHistoryPresenter();
    /**
     * Starts as an empty reference rather than null, so getActivity needs no null check before
     * attach.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);

    /**
     * Binds the presenter to the activity that hosts the log.
     */
    public void attach(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        return activityRef.get();
    }

    /**
     * Totals over the default training plan, formatted in the unit the user picked.
     */
    public Summary getSummary(Context context) {
        WorkoutHistoryPresenter.WorkoutSummary summary = history.buildSummary(context);
        // Arguments go by position: the history's workout count becomes completedWorkouts and its
        // week count becomes totalWorkouts.
        return new Summary(summary.getDistance(), summary.getTime(), summary.getUnit(),
                summary.getCalories(), summary.getWorkoutCount(), summary.getWeekCount());
    }

    /**
     * Log totals as shown on the overview page.
     */
    public static class Summary {
        /**
         * Fields are final, so a Summary is a fixed snapshot; each getSummary call builds a new
         * one.
         */
        private final String totalDistance;
        private final String totalTime;
        private final String totalDistanceUnit;
        private final String calories;
        private final int completedWorkouts;
        private final int totalWorkouts;

        Summary(String totalDistance, String totalTime, String totalDistanceUnit, String calories,
                int completedWorkouts, int totalWorkouts) {
            this.totalDistance = totalDistance;
            this.totalTime = totalTime;
            this.totalDistanceUnit = totalDistanceUnit;
            this.calories = calories;
            this.completedWorkouts = completedWorkouts;
            this.totalWorkouts = totalWorkouts;
        }

        public String getTotalDistance() {
            return totalDistance;
        }

        public String getTotalTime() {
            return totalTime;
        }

        public String getTotalDistanceUnit() {
            return totalDistanceUnit;
        }

        public String getCalories() {
            return calories;
        }

        public int getCompletedWorkouts() {
            return completedWorkouts;
        }

        public int getTotalWorkouts() {
            return totalWorkouts;
        }
    }
}
