/*
 * Builds a fresh WorkoutBadgeElements on every call and folds each completed session of two plans
 * into it. Distance and calories are summed, and each completion date goes to both the weekly
 * tally and the year collector. Nothing is cached, so the result always reflects the log as it is
 * now.
 */
package badges;

import android.content.Context;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.runner.dataset.badge.AnnualBadge;
import com.pelvivio.runner.dataset.badge.WeeklyBadge;
import com.pelvivio.runner.dataset.badge.WorkoutBadgeElements;
import com.pelvivio.runner.dataset.badge.WorkoutBadgeSupplier;

import app.data.TrainingPlan;
import app.data.Workout;
import app.data.WorkoutSession;
import app.data.WorkoutUserData;

/**
 * Supplies the badge engine with the totals of the workout log, read afresh on each call: the
 * distance in miles and the calories of every completed session (status 3) of the training plan
 * and of the free runs, and the completion date of each of them for the weekly and new-year
 * badges.
 */
public class WorkoutLogBadgeSupplier implements WorkoutBadgeSupplier {
    private final Context context;

    public WorkoutLogBadgeSupplier(Context context) {
        // Keeps the application context rather than the caller's, so holding this supplier does
        // not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public WorkoutBadgeElements getWorkoutElements() {
        // Starts at zero distance and zero calories with empty date collectors, and both plans add
        // into this one object.
        WorkoutBadgeElements elements = new WorkoutBadgeElements(0.0, 0,
                new WeeklyBadge.WeeklyWorkoutTally(), new AnnualBadge.YearCollector());
        RunnerAndroidApplication app = RunnerAndroidApplication.getInstance();
        addPlan(elements, app.getDefaultTrainingPlan());
        addPlan(elements, app.getFreeRunPlan());
        return elements;
    }

    private void addPlan(WorkoutBadgeElements elements, TrainingPlan plan) {
        // A plan that is not there adds nothing to the totals.
        if (plan == null) {
            return;
        }
        for (int i = 0; i < plan.getWeekCount(); i++) {
            Workout week = plan.getWeek(i);
            for (WorkoutSession session : week.getSessions()) {
                WorkoutUserData stats = session.getStats();
                // Skips every session whose status is not 3. Such sessions add no distance,
                // calories or dates.
                if (stats.getStatus() != 3) {
                    continue;
                }
                // unit 2: miles, the unit of the distance badges; the speed bounds are the log's
                elements.setTotalDistance(elements.getTotalDistance()
                        + session.getDistanceInUnit(context, 2, false, 35.0f, 0.0f));
                // a calorie count below 0 means none was recorded
                elements.setTotalCalories(elements.getTotalCalories() + Math.max(0, stats.getCalories()));
                // Both collectors get the same completion date, once for each session that passed
                // the status check.
                elements.getWeeklySpecification().recordWorkout(stats.getDateOfCompletion());
                elements.getAnnualSpecification().addDate(stats.getDateOfCompletion());
            }
        }
    }
}
