/*
 * Saves the user's journal entry for a finished workout and then reports it as a Flurry analytics
 * event. Callers set the comment and share option first, because populateInfo reads both fields
 * when it writes them into the workout's stats and saves them. It then logs a JOURNAL_UPDATE event
 * with the plan, week number, completion date, trainer, and the distance and pace in the user's
 * unit. The class also reports whether the first-workout tips apply.
 */
package com.pelvivio.aps.runner.presenter;

import android.content.Context;

import com.pelvivio.runner.pojo.CommunityShareOption;
import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.utils.DistanceUnit;
import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

import app.data.WorkoutUserData;

public class JournalUpdatePresenter extends WorkoutRunPresenter {

    private String comment;
    private CommunityShareOption shareOption;

    public JournalUpdatePresenter(int scheduleIndex, boolean freeRun, Context context, int week) {
        super(scheduleIndex, freeRun, context, week);
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Distance and pace are requested with unit code 2 for imperial and 1 for metric, so they
     * match the format strings chosen in the same branch.
     */
    public void populateInfo(Context context) {
        boolean imperial = false;
        if (DistanceUnit.fromPreferences(context)  == DistanceUnit.imperial) {
            imperial = true;
        }
 
        WorkoutUserData details = workout.getStats();
        // A null or whitespace-only comment, such as "   " trimmed to "", is replaced by generated
        // comments instead of being saved.
        String trimmed = comment == null ? null : comment.trim();
        if (trimmed != null && trimmed.length() > 0) {
            details.setComments(trimmed);
        } else {
            details.generateComments(context, imperial, 35.0f, 0.0f);
        }
        details.setShareOption(shareOption);
        details.save(context);

        Map<String,String> flurryParams = new HashMap<>();
        flurryParams.put("trainingPlan", RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getId());
        flurryParams.put("workoutIndex", Integer.toString(selectedWeek.getWeekNumber()));
        flurryParams.put("workoutDate", DateFormat.getDateInstance(DateFormat.MEDIUM).format(details.getDateOfCompletion()));
        flurryParams.put("trainerId", RunnerAndroidApplication.getInstance().getTrainer().getTrainerId());
        if (imperial) {
            double distance = workout.getDistanceInUnit(context, 2, false, 35.0f, 0.0f);
            double seconds = workout.getPace(context, 2, false, 35.0f, 0.0f);
            flurryParams.put("workoutDistance", context.getString(R.string.format_distance_imperial, (float)distance));
            // Pace arrives in seconds and is split into whole minutes and seconds. For example,
            // 330.5 gives 5 and 30.
            flurryParams.put("workoutPace", context.getString(R.string.format_pace_imperial, (int)(seconds / 60D), (int)(seconds % 60D)));
        } else {
            double distance = workout.getDistanceInUnit(context, 1, false, 35.0f, 0.0f);
            double seconds = workout.getPace(context, 1, false, 35.0f, 0.0f);
            flurryParams.put("workoutDistance", context.getString(R.string.format_distance_metric, (float)distance));
            flurryParams.put("workoutPace", context.getString(R.string.format_pace_metric, (int)(seconds / 60D), (int)(seconds % 60D)));
        }
        FlurryAgent.logEvent("JOURNAL_UPDATE", flurryParams);
    }

    /**
     * This is true only in week number 0 of the training plan. A free run never counts, even
     * though free runs also live in week 0 of their own plan.
     */
    public boolean isFirstWorkout() {
        return selectedWeek.getWeekNumber() == 0 && !freeRun;
    }

    /**
     * The key features tip belongs to the summary of the first workout's first run (session 0),
     * so a repeat of the first workout does not show it again.
     */
    public boolean shouldShowKeyFeatures() {
        return isFirstWorkout() && getWorkoutId() == 0;
    }

    public void setShareOption(CommunityShareOption shareOption) {
        this.shareOption = shareOption;
    }

}
