/*
 * Builds the data behind the workout history screen and its lifetime summary. loadWorkouts walks
 * every week of the default training plan and makes one WeekSection per week, with one WorkoutItem
 * per completed session. Each item is formatted in the user's distance unit and flagged when it
 * matches the longest or fastest highlight. It then appends one section for the first week of the
 * free-run plan, and getSections returns the result. buildSummary totals distance, exercising time
 * and calories across both plans. The remaining methods return the boolean from a week's
 * removeSession call, or delete stored workouts through WorkoutDispatcher.
 */
package com.pelvivio.aps.runner.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.dispatchers.WorkoutDispatcher;
import com.pelvivio.aps.runner.utils.DistanceUnit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.content.WorkoutRequestBuilder;
import app.content.WorkoutRequestBuilder.WorkoutHighlights;
import app.data.TrainingPlan;
import app.data.Workout;
import app.data.WorkoutSession;

public class WorkoutHistoryPresenter {

    /**
     * One formatter is shared by every instance. The US locale keeps month abbreviations in
     * English whatever the device locale is.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy", Locale.US);

    /**
     * Holds the row data shared by week headers and session rows. The presenter fills the
     * package-private fields directly after construction. position is the session index for an
     * item and the week number or caller-given position for a section.
     */
    public abstract static class ListItem<T> {
        private T source;
        int position;
        String date;
        String distance;
        String duration;
        int weekNumber;
        boolean matched;
        boolean freeRun;
        public ListItem(T source, int type, int position) {
            this.source = source;
            this.position = position;
        }

        public T getSource() {
            return source;
        }

        public int getPosition() {
            return position;
        }

        public String getDate() {
            return date;
        }

        public String getDistance() {
            return distance;
        }

        public String getDuration() {
            return duration;
        }

        public int getWeekNumber() {
            return weekNumber;
        }

        public boolean isMatched() {
            return matched;
        }

        public boolean isFreeRun() {
            return freeRun;
        }
    }

    /**
     * An item's position is the session's own index, not its place in the section list.
     */
    public static class WorkoutItem extends ListItem<WorkoutSession>{

        WorkoutItem(WorkoutSession source) {
            super(source, 1, source.getIndex());
        }

    }

    public static class WeekSection extends ListItem<Workout>{
        List<WorkoutItem> items;
        int dayOfCycle;
        int workoutCount;

        public List<WorkoutItem> getItems() {
            return items;
        }

        public int getDayOfCycle() {
            return dayOfCycle;
        }

        public int getWorkoutCount() {
            return workoutCount;
        }

        /**
         * Each plan entry is numbered by position, and every three positions make one calendar
         * week. For position 4, (4+1)%3 gives dayOfCycle 2 and 4/3+1 gives weekNumber 2. For
         * position 5, the remainder 0 becomes dayOfCycle 3. Position 0 gives day 1 of week 1.
         */
        WeekSection(Workout source) {
            super(source, 0, source.getWeekNumber());
            dayOfCycle = (position + 1) % 3;
            dayOfCycle = (dayOfCycle == 0) ? 3 : dayOfCycle;
            weekNumber = position / 3 + 1;
            freeRun = false;
            workoutCount = source.getCompletedSessionCount();
            items = new ArrayList<>();
        }

        /**
         * This constructor is used for the free-run section. loadWorkouts passes the plan's week
         * count as the position, so this section sorts after every plan section, and count is its
         * completed sessions. dayOfCycle and weekNumber keep their default of 0.
         */
        WeekSection(Workout source, int position, int count) {
            super(source, 0, position);
            freeRun = true;
            workoutCount = count;
            items = new ArrayList<>();
        }
    }

    /**
     * This stays null until loadWorkouts runs, and each call replaces it with a new list.
     */
    private List<WeekSection> sections;


    public WorkoutHistoryPresenter() {

    }

    /**
     * For a free run, the week argument is ignored and the first week of the free-run plan is
     * checked. An index of -1 is passed instead of a single session.
     */
    public boolean isWorkoutAvailable(Context context, int position, boolean freeRun) {
        if (freeRun) {
            return RunnerAndroidApplication.getInstance().getFreeRunPlan().getWeek(0).removeSession(context,-1);
        } else {
            return RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getWeek(position).removeSession(context, -1);
        }
    }

    public void loadWorkouts(Context context) {
        // Highlights are recomputed before they are read, so the longest and fastest group and
        // index used by matchesSelection come from this computation.
        WorkoutRequestBuilder.getHighlights().computeHighlights();
        WorkoutHighlights highlights = WorkoutRequestBuilder.getHighlights();
        TrainingPlan plan = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan();

        boolean imperial;
        DistanceUnit unit = DistanceUnit.fromPreferences(context);
        if (unit == DistanceUnit.imperial) {
            imperial = true;
        } else {
            imperial = false;
        }

        int weekCount = plan.getWeekCount();

        List<WeekSection> sections = new ArrayList<>();
        for (int i = 0; i < weekCount; i++) {
            Workout week = plan.getWeek(i);
            WeekSection section = new WeekSection(week);
            sections.add(section);
            int sessionCount = week.getCompletedSessionCount();

            if (sessionCount > 0) {
                // Sessions are read by position from 0 up to the completed count, so the completed
                // sessions are taken to be the first ones in the week's list.
                for (int j = 0; j < sessionCount; j++) {
                    WorkoutSession session = week.getSession(j);
                    boolean matched = matchesSelection(highlights, weekCount, session, false);

                    WorkoutItem item = new WorkoutItem(session);
                    item.distance = formatDistance(context, session, imperial);
                    item.date = formatDate(session);
                    item.duration = formatDuration(session);
                    item.matched = matched;
                    item.weekNumber = section.weekNumber;

                    section.items.add(item);
                    // A section is flagged as soon as any of its items matches a highlight.
                    if (matched) section.matched = true;
                }
            }
        }
        // Free runs are kept in the first week of the free-run plan
        int extraWeek = 0;
        // The free-run week is always added as a section, even with no completed sessions, because
        // both branches below add one. Its position equals the plan's week count.
        plan = RunnerAndroidApplication.getInstance().getFreeRunPlan();
        Workout week = plan.getWeek(extraWeek);
        int sessionCount = week.getCompletedSessionCount();

        if (sessionCount > 0) {
            WeekSection section = new WeekSection(week, weekCount, sessionCount);
            sections.add(section);
            if (sessionCount > 0) {
                for (int j = 0; j < sessionCount; j++) {
                    WorkoutSession session = week.getSession(j);
                    // For free runs the group compared with the highlights is the plan's week
                    // count rather than a week number, because the free-run section sits at that
                    // position.
                    boolean matched = matchesSelection(highlights, weekCount, session, true);

                    WorkoutItem item = new WorkoutItem(session);
                    item.freeRun = true;
                    item.distance = formatDistance(context, session, imperial);
                    item.date = formatDate(session);
                    item.duration = formatDuration(session);
                    section.items.add(item);
                    if (matched) item.matched = true;
                }
            }
        } else {
            WeekSection section = new WeekSection(week, weekCount, sessionCount);
            sections.add(section);
        }
        // The final list is copied, so later changes to the local list do not touch the field.
        this.sections = new ArrayList<>(sections);
    }

    /**
     * For a free run the week argument is not used, because free runs always live in week 0 of the
     * free-run plan.
     */
    public boolean isWorkoutAvailableAt(Context context, int week, int index, boolean freeRun) {
        if (freeRun) {
            return isExtraWorkoutAvailable(context, index);
        } else {
            return isPlanWorkoutAvailable(context, week, index);
        }
    }

    private boolean isPlanWorkoutAvailable(Context context, int period, int index) {
        return RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getWeek(period).removeSession(context, index);
    }

    private boolean isExtraWorkoutAvailable(Context context, int index) {
        return RunnerAndroidApplication.getInstance().getFreeRunPlan().getWeek(0).removeSession(context, index);
    }

    /**
     * week is the index of a week in the default plan, and index is passed on to
     * deleteWorkoutEntry.
     */
    public void deleteWorkout(int week, int index) {
        TrainingPlan plan = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan();
        deleteWorkoutEntry(plan, plan.getWeek(week), index);
    }

    public void deleteExtraWorkout(int index) {
        TrainingPlan plan = RunnerAndroidApplication.getInstance().getFreeRunPlan();
        deleteWorkoutEntry(plan, plan.getWeek(0), index);
    }

    /**
     * A negative index deletes every endurance workout stored under this plan id and workout name.
     * Otherwise a session with a GUID is deleted by that GUID. A session without one is deleted by
     * its session number counted from 1 (the upload's iteration), so index 0 becomes session 1.
     */
    private void deleteWorkoutEntry(TrainingPlan plan, Workout workout, int index) {
        if (index < 0) {
            WorkoutDispatcher.getInstance().deleteEnduranceWorkoutsForName(String.valueOf(plan.getUniqueId()), workout.getName());
        } else {
            if (!TextUtils.isEmpty(workout.findSessionById(index).getStats().getGuid())) {
                WorkoutDispatcher.getInstance().deleteEnduranceWorkoutByGuid(workout.findSessionById(index).getStats().getGuid());
            } else {
                int sessionIndex = index + 1;
                WorkoutDispatcher.getInstance().deleteEnduranceWorkout(String.valueOf(plan.getUniqueId()), workout.getName(), sessionIndex);
            }
        }
    }


    /**
     * Holds display-ready strings and counts, which only buildSummary fills in.
     */
    public static class WorkoutSummary{
         String unit;  int workoutCount; String calories; String distance; String time; int weekCount;
        public int getWorkoutCount() {
            return workoutCount;
        }

        public String getUnit() {
            return unit;
        }

        public String getCalories() {
            return calories;
        }

        public String getDistance() {
            return distance;
        }

        public String getTime() {
            return time;
        }

        public int getWeekCount() {
            return weekCount;
        }
    }

    /**
     * For each plan week, only the latest session with status 3 counts: the scan starts from the
     * last session and stops at the first match. In the free-run week, every status-3 session
     * counts. For statuses [3,1,3], a plan week adds only index 2, while the free-run week adds
     * indexes 0 and 2.
     */
    public WorkoutSummary buildSummary(Context context) {

        DistanceUnit distanceUnit = DistanceUnit.fromPreferences(context);
        boolean imperial;
        if (distanceUnit == DistanceUnit.imperial) {
            imperial = true;
        } else {
            imperial = false;
        }
        double distance = 0.0;
        int calories = 0;
        double time = 0.0;
        boolean hasSessions = false;
        TrainingPlan plan = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan();
        for (int i = 0; i < plan.getWeekCount(); i++) {
            Workout week = plan.getWeek(i);
            int sessionIndex = week.getSessions().size() - 1;

            while (sessionIndex >= 0) {

                if (week.getSessionData(sessionIndex).getStatus() != 3) {
                    sessionIndex--;
                }
                else {
                    hasSessions = true;
                    distance += week.getSession(sessionIndex).getDistanceInUnit(context, imperial ? 2 : 1, false, 35.0f, 0.0f);
                    time += week.getSession(sessionIndex).getStats().getExercisingTime();
                    int workoutCalories = week.getSession(sessionIndex).getStats().getCalories();
                    // Negative calorie values add nothing, so the running total never goes below 0
                    // here.
                    workoutCalories = (workoutCalories < 0) ? 0 : workoutCalories;
                    calories += workoutCalories;
                    break;
                }
            }
        }

        Workout week = RunnerAndroidApplication.getInstance().getFreeRunPlan().getWeek(0);
        int sessionCount = week.getSessions().size() - 1;

        while (sessionCount >= 0) {
            if (week.getSessionData(sessionCount).getStatus() == 3) {
                hasSessions = true;
                distance += week.getSession(sessionCount).getDistanceInUnit(context, imperial ? 2 : 1, false, 35.0f, 0.0f);
                time += week.getSession(sessionCount).getStats().getExercisingTime();
                int workoutCalories = week.getSession(sessionCount).getStats().getCalories();
                workoutCalories = (workoutCalories < 0) ? 0 : workoutCalories;
                calories += workoutCalories;
            }
            sessionCount--;
        }

        String distanceUnitLabel = imperial ? context.getString(R.string.util_mi) : context.getString(R.string.util_km);
        String distanceValue = "0.00";
        String timeValue = "00:00:00";
        if (hasSessions) {
            // Exercising time is summed in milliseconds. For 3,725,400 ms the seconds are 3725.4,
            // which gives 1 hour, (int)125.4/60 = 2 minutes and (int)5.4 = 5 seconds, shown as
            // "01:02:05".
            double timeSecond = time / 1000.0D;
            // A found distance is shown with one decimal place. With no counted sessions, or a
            // negative total, it stays at the two-decimal default "0.00".
            if (distance >= 0.0) {
                distanceValue = String.format(Locale.US, "%.1f", distance);
            }
            int hours = 0, minutes = 0, seconds = 0;
            hours = (int)timeSecond / 3600;
            minutes = (int)(timeSecond - hours * 3600) / 60;
            seconds = (int)(timeSecond -  hours * 3600 - minutes * 60);
            timeValue = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }

        // When the stored weight is negative and nothing was burned, calories becomes -1. The
        // summary then shows the workout_default_value text instead of 0.
        if (RunnerAndroidApplication.getEnvironmentManager().getWeightStore().getWeight() < 0) {
            if (calories == 0) {
                calories = -1;
            }
        }


        WorkoutSummary summary = new WorkoutSummary();
        summary.distance = distanceValue;
        summary.unit = distanceUnitLabel;
        summary.time = timeValue;
        // plan still holds the default training plan here, so both counts describe that plan only
        // and leave out free runs.
        summary.weekCount = plan.getWeekCount();
        summary.workoutCount = plan.getCompletedWeekCount();
        if (calories >= 0) {
            summary.calories = String.valueOf(calories);
        } else if (RunnerAndroidApplication.getEnvironmentManager().getWeightStore().getWeight() >= 0) {
            summary.calories = "0";
        } else {
            summary.calories = context.getString(R.string.workout_default_value);
        }
        return summary;
    }

    private String formatDuration(WorkoutSession session) {
        // Milliseconds are truncated to whole seconds. For 754,000 ms this gives 754 seconds,
        // which is 12 minutes and 34 seconds, shown as "12’34’’". Minutes have no upper limit.
        int seconds = session.getStats().getExercisingTime() / 1000;
        int minutes = seconds / 60;
        return String.format(Locale.US, "%02d’%02d’’", minutes, seconds - (minutes * 60));
    }

    public List<WeekSection> getSections() {
        return sections;
    }

    public int countWeeks() {
        return RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getWeekCount();
    }

    /**
     * Unit code 2 goes with the imperial format and 1 with the metric format. A negative distance
     * is shown as 0.
     */
    private String formatDistance(Context context, WorkoutSession session, boolean imperial) {
        double distance = session.getDistanceInUnit(context, imperial ? 2 : 1, false, 35.0f, 0.0f);
        distance = distance < 0.0 ? 0.0 : distance;
        return context.getString(imperial ? R.string.format_distance_imperial : R.string.format_distance_metric, (float)distance);
    }

    private String formatDate(WorkoutSession session) {
        Date date = session.getStats().getDateOfCompletion();
        return dateFormat.format(date);
    }

    /**
     * A session matches when its group and index equal those of the longest or the fastest
     * highlight. For plan sessions the group is the session's week number. For free runs it is the
     * plan's week count, which is the free-run section's position.
     */
    private boolean matchesSelection(WorkoutHighlights highlights, int weekCount, WorkoutSession session, boolean freeRun) {
        if (freeRun) {
            if (weekCount == highlights.getLongestGroup()) {
                if (session.getIndex() == highlights.getLongestIndex()) return true;
            }
            if (weekCount == highlights.getFastestGroup()) {
                if (session.getIndex() == highlights.getFastestIndex()) return true;
            }
        } else {
            if (session.getWeekNumber() == highlights.getLongestGroup()) {
                if (session.getIndex() == highlights.getLongestIndex()) return true;
            }
            if (session.getWeekNumber() == highlights.getFastestGroup()) {
                if (session.getIndex() == highlights.getFastestIndex()) return true;
            }
        }
        return false;
    }
}
