/*
 * Prepares the results screen for one session of the selected week. The constructor loads the
 * session (or the last completed one) and then fills a Summary with formatted strings for
 * distance, time and pace. Where possible it splits distance and pace into the part recorded in
 * segments whose codes SampleRange accepts and the remaining part, and it adds a note taken from
 * the session stats. getBestWorkoutRun compares the session with the stored highlights to say
 * whether it is the longest or fastest run.
 */
package com.pelvivio.aps.runner.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.utils.DistanceUnit;

import app.content.WorkoutRequestBuilder;
import app.data.RouteData;
import app.data.SampleRange;
import app.data.SegmentData;
import app.data.WorkoutSession;
import app.data.WorkoutUserData;

import java.util.Locale;
import java.util.Map;

public class WorkoutRunPresenter extends WeekSelector {

    /**
     * The session being shown; it is null when no session matches the ID, and then info is never
     * filled.
     */
    WorkoutSession  workout;
    int             workoutId;
    Summary         info;

    /**
     * initialize runs after the superclass constructor, because loadWorkout reads the inherited
     * selectedWeek.
     */
    public WorkoutRunPresenter(int week, boolean freeRun, Context context, int workout_id) {
        super(week, freeRun);

        workoutId = workout_id;
        initialize(context);
    }

    /**
     * Fills info from the loaded session, or returns without creating info when there is no
     * session.
     */
    private void populateInfo(Context context)
    {
        // The same threshold is passed to applySegments, to both distance calculations and to
        // generateComments, so all figures use one cut-off.
        int MIN_GPS_ACCURACY = 35;

        if(workout == null)
            return;

        info = new Summary();
        WorkoutUserData stats = workout.getStats();
        RouteData track = workout.getTrack();

        // The unit chooses both the labels and the unit code passed to the distance calls: 2 when
        // imperial, 1 otherwise.
        boolean isUnitImperial = DistanceUnit.current() == DistanceUnit.imperial ? true : false;
        if(isUnitImperial)
        {
            info.distanceUnit = context.getString(R.string.util_mi);
            info.paceUnit = context.getString(R.string.unit_pace_imperial);
        }
        else
        {
            info.distanceUnit = context.getString(R.string.util_km);
            info.paceUnit = context.getString(R.string.unit_pace_metric);
        }
        // Segments are applied before the total distance is computed and before segment totals are
        // read below.
        track.applySegments(context, stats, MIN_GPS_ACCURACY, 0);

        double workoutTotalDistance = workout.getDistanceInUnit(context, isUnitImperial ? 2 : 1, true, MIN_GPS_ACCURACY, 0);
        info.distance = String.format(Locale.US, "%.2f", workoutTotalDistance);

        // Exercising time is in milliseconds. For example, 1,845,000 ms gives 1845 s, which is 30
        // min 45 s and is shown as "30’45’’".
        int    totalTimeSec  = stats.getExercisingTime() / 1000;
        int    totalTimeMin  = totalTimeSec / 60;
        int    totalTimeSex  = totalTimeSec - totalTimeMin * 60;
        info.time = String.format(Locale.US, "%02d’%02d’’", totalTimeMin, totalTimeSex);

        double totalTimeHR = 0.0
            ,totalDistanceHR = 0.0;
        double totalTime =0.0;
        // Segments whose key SampleRange.containsCode accepts add their positive distance and time
        // to the range totals, while every segment's positive time adds to totalTime. Zero or
        // negative values are never added.
        for (Map.Entry<Integer, SegmentData> kvp : stats.getSegments().entrySet()) {
            if (SampleRange.containsCode(kvp.getKey())) {
                if (kvp.getValue().getDistance() > 0.0)
                    totalDistanceHR += kvp.getValue().getDistance();
                if (kvp.getValue().getTime() > 0.0)
                    totalTimeHR += kvp.getValue().getTime();
            }
            if (kvp.getValue().getTime() > 0.0)
                totalTime += kvp.getValue().getTime();
        }

        // A zero pace in the localized format, used as the fallback for every pace.
        String paceStr = String.format(context.getString(R.string.workout_pace_), 0, 0);
        // Short runs show placeholders for the split values and only an overall pace. That pace is
        // total seconds divided by the measured distance when no distance was entered (negative
        // value), or by the entered distance when it is positive; otherwise the zero pace is used.
        // For example, 1800 s over 5.0 gives 360, shown as 6 and 0.
        if (isShortDistance(context)) {
            info.leftPace = info.rightPace = context.getString(R.string.workout_default_time_value);

            double enteredDistanceM = stats.getEnteredDistance();
            double distanceFixedUnit = workoutTotalDistance;
            if (enteredDistanceM < 0 && distanceFixedUnit > 0)
            {
                info.pace = formatPace(context, totalTimeSec / distanceFixedUnit, paceStr);
            }
            else if (enteredDistanceM > 0)
            {
                // In imperial units the entered value is scaled by 1000 / 1609.344, so an entered
                // 5 becomes about 3.107.
                double distanceMeters = isUnitImperial ? (1000 * enteredDistanceM / 1609.344) : enteredDistanceM;
                info.pace = formatPace(context, totalTimeSec / distanceMeters, paceStr);
            }
            else
            {
                info.pace = paceStr;
            }
            info.leftDistance = info.rightDistance = context.getString(R.string.workout_default_value);
        } else {
            // With no positive segment time, every pace shows zero and both split distances show
            // "0".
            if (totalTime == 0) {
                info.leftPace = info.rightPace = info.pace = paceStr;
                info.leftDistance = info.rightDistance = "0";
            } else {
                double enteredDistanceM = stats.getEnteredDistance();
                // A non-negative entered distance overrides the GPS distance. The range totals are
                // capped at the overall distance and time so that the remaining part below is
                // never negative.
                double distToCount = enteredDistanceM >= 0 ? enteredDistanceM : stats.getGpsDistance();

                if(totalDistanceHR > distToCount)
                    totalDistanceHR = distToCount ;
                double statTime = stats.getExercisingTime();
                if(totalTimeHR > statTime)
                    totalTimeHR = statTime ;

                // An entered distance gives only an overall pace (seconds over entered distance,
                // scaled as above for imperial), and the split fields get placeholders.
                if (enteredDistanceM >= 0) {
                    double distanceMeters = enteredDistanceM;
                    double paceMph = 0.0;
                    if (isUnitImperial) {
                        distanceMeters = 1000 * distanceMeters / 1609.344;
                        paceMph = distanceMeters > 0 ? (statTime / 1000) / distanceMeters : 0;
                    } else {
                        paceMph = distanceMeters > 0 ? (statTime / 1000) / distanceMeters : 0;
                    }
                    info.leftPace = info.rightPace = context.getString(R.string.workout_default_time_value);
                    info.leftDistance = info.rightDistance = context.getString(R.string.workout_default_value);
                    info.pace = formatPace(context, paceMph, paceStr);
                } else {

                    // Left values cover the accepted segment range and right values cover the
                    // rest. Metric example: total 5000 m over 1,800,000 ms with 3000 m in range
                    // over 1,200,000 ms gives left 3.00 km at 1200 s / 3 = 400 (6 and 40), right
                    // 2.00 km at 600 s / 2 = 300 (5 and 0), and overall 1800 s / 5 = 360 (6 and
                    // 0).
                    double distanceToShowHr = distToCount - totalDistanceHR;
                    double timeToCommentHr = totalTimeHR / 1000;
                    double timeToShowHr = (statTime - totalTimeHR) / 1000;
                    double paceMph = 0.0;
                    double paceToCommentMph = 0.0;
                    double paceToShowMph = 0.0;
                    if (isUnitImperial) {
                        double distanceToCommentMi = distToCount / 1609.344;
                        double distanceToCommentHRMi = totalDistanceHR / 1609.344;
                        double distanceToShowMi = distanceToShowHr / 1609.344;
                        paceToCommentMph = distanceToCommentHRMi > 0 ? timeToCommentHr / distanceToCommentHRMi : 0;
                        paceToShowMph = distanceToShowMi > 0 ? timeToShowHr / distanceToShowMi : 0;
                        paceMph = distanceToCommentMi > 0 ? (statTime / 1000) / distanceToCommentMi : 0;
                        info.leftDistance = String.format(Locale.US, "%.2f", distanceToCommentHRMi);
                        info.rightDistance = String.format(Locale.US, "%.2f", distanceToShowMi);
                    } else {
                        double distanceToCommentKM = distToCount / 1000;
                        double distanceToCommentHRKM = totalDistanceHR / 1000;
                        double distanceToShowKM = distanceToShowHr / 1000;
                        paceToCommentMph = distanceToCommentHRKM > 0 ? timeToCommentHr / distanceToCommentHRKM : 0;
                        paceToShowMph = distanceToShowKM > 0 ? timeToShowHr / distanceToShowKM : 0;
                        paceMph = distanceToCommentKM > 0 ? (statTime / 1000) / distanceToCommentKM : 0;
                        info.leftDistance = String.format(Locale.US, "%.2f", distanceToCommentHRKM);
                        info.rightDistance = String.format(Locale.US, "%.2f", distanceToShowKM);
                    }
                    info.leftPace = formatPace(context, paceToCommentMph, paceStr);
                    info.rightPace = formatPace(context, paceToShowMph, paceStr);
                    info.pace = formatPace(context, paceMph, paceStr);
                }
            }
        }

        // The note is regenerated when the stored comments are empty or when
        // stats.hasValidComments returns true; otherwise the stored comments are shown as they
        // are.
        if(TextUtils.isEmpty(stats.getComments()) || stats.hasValidComments(context)) {
            stats.generateComments(context, isUnitImperial, MIN_GPS_ACCURACY, 0);
        }
        info.note = stats.getComments();
    }

    /**
     * Reads the unit from preferences and scales the returned distance by 1609.344 for imperial or
     * 1000 otherwise; a result under 100 counts as short. For example, 0.05 in metric gives 50, so
     * the run is short. A session must already be loaded.
     */
    public boolean isShortDistance(Context context) {
        boolean isUnitImperial = DistanceUnit.fromPreferences(context) == DistanceUnit.imperial ? true : false;
        double distanceKm = workout.getDistance(context, isUnitImperial ? 2 : 1, true,  35, 0);
        double distanceMeters = isUnitImperial ?
                distanceKm * 1609.344 :
                1000 * distanceKm;

        if (distanceMeters < 100.0) {
            return true;
        }
        return false;
    }

    /**
     * The order matters: populateInfo reads the session that loadWorkout has just set.
     */
    public void initialize(Context context) {
        loadWorkout(workoutId);
        populateInfo(context);
    }
    public Summary getInfo() {
        return info;
    }
    /**
    * Returns instance of WorkoutSession of selected workout
    * @return WorkoutSession
    */
    public WorkoutSession getWorkout() {
        return workout;
    }
    /**
    * Returns id of selected workout
    * @return int
    */
    public int getWorkoutId() {
        return workoutId;
    }
    /**
    * Returns whether the selected workout is a free run
    * @return boolean
    */
    public boolean isFreeRun() {
        return freeRun;
    }
    /**
    * Loads the selected workout; -1 selects the last completed session
    */
    private void loadWorkout(int workout_id) {
        if (workout_id == -1) {
            // The resolved number is kept in workoutId, so getWorkoutId reports the session that
            // was actually loaded rather than -1.
            workoutId = selectedWeek.getLastCompletedSessionNumber();
        } else {
            workoutId = workout_id;
        }
        workout = selectedWeek.findSessionById(workoutId);
    }
    /**
    * Formats pace to human readable string
    * @param context: Context
    * @return String: pace string
    */
    private String formatPace(Context context, double pace, String defaultValue) {
        // Only values in [0.005, 60000) are formatted; anything else, including NaN and infinity,
        // returns the default. The value is split into whole minutes and truncated seconds, so
        // 385.7 becomes 6 and 25.
        if (!(pace < 60000 && pace >= 0.005)) {
            return defaultValue;
        } else {
            return String.format(context.getString(R.string.workout_pace_), (int)(pace / 60),
                    (int)(pace % 60));
        }
    }

    /**
     * A match needs both the group and the session index to equal the stored highlight. For plan
     * runs the group is the session's week number.
     */
    public BestWorkoutRun getBestWorkoutRun() {
        WorkoutRequestBuilder.WorkoutHighlights highlights = WorkoutRequestBuilder.getHighlights();
        // Free runs are grouped under the default plan's week count (see computeHighlights).
        int freeRunGroup = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getWeekCount();

        boolean isLongest = false;
        boolean isFastest = false;
        // A free run compares against the free-run group instead of the week.
        if (freeRun) {
            isLongest = (freeRunGroup == highlights.getLongestGroup()) && (workout.getIndex() == highlights.getLongestIndex());

            isFastest = (freeRunGroup == highlights.getFastestGroup()) && (workout.getIndex() == highlights.getFastestIndex());
        } else {
            isLongest = (workout.getWeekNumber() == highlights.getLongestGroup()) && (workout.getIndex() == highlights.getLongestIndex());
            isFastest = (workout.getWeekNumber() == highlights.getFastestGroup()) && (workout.getIndex() == highlights.getFastestIndex());
        }

        // Longest maps to BEST_DISTANCE and fastest maps to BEST_PACE.
        if (isLongest || isFastest) {
            if (isLongest && !isFastest) {
                return BestWorkoutRun.BEST_DISTANCE;
            } else if (!isLongest && isFastest) {
                return BestWorkoutRun.BEST_PACE;
            } else {
                return BestWorkoutRun.BEST_DISTANCE_AND_PACE;
            }
        } else {
            return BestWorkoutRun.NOT;
        }
    }

    /**
     * The result of getBestWorkoutRun; NOT means the session matches neither highlight.
     */
    public enum BestWorkoutRun {
        NOT,
        BEST_DISTANCE,
        BEST_PACE,
        BEST_DISTANCE_AND_PACE
    }

    /**
     * Display strings set only by populateInfo. Split fields hold placeholders or "0" when no
     * split applies.
     */
    public static class Summary {

        String distanceUnit;
        String paceUnit;
        String distance;
        String time;
        String pace;
        String leftPace;
        String rightPace;
        String leftDistance;
        String rightDistance;
        String note;

        public String getNote() {
            return note;
        }
        public String getDistanceUnit() {
            return distanceUnit;
        }
        public String getPaceUnit() {
            return paceUnit;
        }
        public String getPace() {
            return pace;
        }
        public String getLeftDistance() {
            return leftDistance;
        }
        public String getLeftPace() {
            return leftPace;
        }
        public String getRightDistance() {
            return rightDistance;
        }
        public String getRightPace() {
            return rightPace;
        }
        public String getDistance() {
            return distance;
        }
        public String getTime() {
            return time;
        }
    }
}
