/*
 * Runs the post-workout sequence as a step counter. Each advance call handles the current step and
 * calls itself again until a step has to wait for the view, which happens when it shows the
 * no-plan notice, a badge or the congratulations. The view is expected to call advance again to
 * continue. The steps are: a no-op, a check of the last completed session, one badge per call,
 * congratulations only when coming from the summary, a rate-us mark, an event-dialog mark chosen
 * by workout type, and close. The constructor loads the badges, reads one boolean resource and
 * starts a workout sync.
 */
package app.workout;

import android.content.Context;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.presenter.BasePresenter;
import com.pelvivio.aps.runner.service.WorkoutSyncService;
import com.pelvivio.aps.runner.ui.view.education.EducationManager;
import com.pelvivio.aps.runner.ui.view.RunnerAndroidMainActivity;
import com.pelvivio.runner.dataset.badge.Badge;

import java.util.List;

import badges.Initializer;
import app.data.Workout;
import app.data.WorkoutSession;
import app.ui.dialog.RateUsDialog;
import app.content.RegistrationStore;

/**
 * Presenter for managing the steps involved in closing out a workout, including
 * badge dialogs, congratulations, etc.
 *
 */
public class PostWorkoutPresenterImpl extends BasePresenter<PostWorkoutView> implements PostWorkoutPresenter {

    private boolean fromSummary;
    private List<Badge> badges;
    private int workoutType;
    private Context context;
    private boolean show10kDialog;

    /**
     * Only goes up, to a maximum of 6; step 6 does not advance it, so every later advance call
     * closes the view again.
     */
    private int step = 0;  // controls which step of dialog we are on...

    public PostWorkoutPresenterImpl(Context context, int workoutType, boolean fromSummary) {
        super();
        this.context = context;
        this.workoutType = workoutType;
        this.fromSummary = fromSummary;
        // Runs after context is assigned, because both calls read it.
        loadBadges();
        startSyncService();
    }

    @Override
    public void advance() {
        switch(step) {
            case 0:
                step++;
                // do nothing...
                advance();
                break;
            case 1:
                step++;
                // validate the last completed session of this workout has a result...
                if (!fromSummary) {
                    // Only when not coming from the summary. A missing session, or one whose
                    // status is not 3, shows the no-plan notice and stops here. The step is
                    // already 2, so the next advance goes on to the badges.
                    Workout workout = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan().getWeek(this.workoutType);
                    WorkoutSession session = workout.findSessionById(workout.getLastCompletedSessionNumber());
                    if (session == null || session.getStats().getStatus() != 3) {
                        view.showNoPlan();
                    } else {
                        advance();
                    }
                }
                else {
                    advance();
                }
                break;
            case 2:
                // show any badge dialogs, one per call; the step only moves on once none are left
                if(badges != null && badges.size() > 0) {
                    // Taking the head off the list makes the next advance show the next badge; the
                    // list must therefore allow removal.
                    Badge b = badges.get(0);
                    badges.remove(0);
                    view.showBadge(b);
                } else {
                    step++;
                    advance();
                }
                break;
            case 3:
                step++;
                if(fromSummary) {
                    view.showCongratulations();
                }
                else {
                    advance();
                }
                break;
            case 4:
                step++;
                // Only for workout types 2, 6 and 16, and only while the app is not rated, this
                // records RateUsDialog as completed for the main activity. It then moves on
                // without waiting for the view.
                if(!RateUsDialog.isRated(context) && (this.workoutType == 2 || this.workoutType == 6 || this.workoutType == 16)) {
                    EducationManager.markCompleted(RunnerAndroidMainActivity.class.getName(), "RateUsDialog");

                }
                advance();
                break;
            case 5:
                step++;
                //Display event dialog
                switch(this.workoutType) {
                    // Type 9 always records the sign-up event dialog; type 20 records the 10K
                    // dialog only when the resource flag is set; other types record nothing.
                    case 9:
                        EducationManager.markCompleted(RunnerAndroidMainActivity.class.getName(), "SignUpEventDialog");
                        break;
                    case 20:
                        if (show10kDialog) {
                            EducationManager.markCompleted(RunnerAndroidMainActivity.class.getName(), "Get10KDialog");
                        }
                        break;
                }
                advance();
                break;
            case 6:
                // The final step; the step counter stays at 6.
                view.close();
                break;
        }
    }

    public void loadBadges() {
        Initializer initializer = new Initializer();
        badges = initializer.getBadges();
        // The flag is read once here and used later only by step 5.
        show10kDialog = context.getResources().getBoolean(R.bool.post_workout_show_10k_app);
    }

    public void startSyncService() {
        // Starts the sync service with the value 1 and then syncs workouts through the
        // registration store.
        WorkoutSyncService.startSync(context, 1);
        RegistrationStore.syncWorkouts();
    }

}
