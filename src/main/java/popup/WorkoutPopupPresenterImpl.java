/*
 * Runs the post-workout popup chain by wrapping PostWorkoutPresenterImpl and acting as its view.
 * The first showNextPopup shows the plan goal popup unless the workout was a free run; every later
 * call goes to the wrapped presenter's advance, whose callbacks are forwarded to the
 * WorkoutPopupView.
 */
package popup;

import android.content.Context;

import com.pelvivio.runner.dataset.badge.Badge;

import app.workout.PostWorkoutPresenterImpl;
import app.workout.PostWorkoutView;

/**
 * Popup chain after a workout: a plan workout first gets the congratulations on the plan
 * progress; the rest of the chain is the post-workout presenter's (it starts the sync of the run,
 * shows every badge the workout earned, one at a time, then the workout complete popup, flags the
 * main screen's tips and closes). A free run has no plan progress, so it starts with the badges.
 */
public class WorkoutPopupPresenterImpl implements WorkoutPopupPresenter, PostWorkoutView {

    private WorkoutPopupView view;
    private boolean goalShown;
    private final PostWorkoutPresenterImpl postWorkout;

    /**
     * The screens of the chain read the workout themselves, so only whether it was a free run is
     * kept here. The chain is opened from the summary of the workout.
     */
    public WorkoutPopupPresenterImpl(Context context, int workoutIndex, boolean freeRun) {
        // A free run starts with goalShown true, so its first showNextPopup goes straight to the
        // wrapped presenter.
        this.goalShown = freeRun;
        this.postWorkout = new PostWorkoutPresenterImpl(context, workoutIndex, true);
        // Attached as the wrapped presenter's view here, so its callbacks reach this object from
        // construction until detach.
        postWorkout.attachView(this);
    }

    @Override
    public void attachView(WorkoutPopupView view) {
        this.view = view;
    }

    @Override
    public void showNextPopup() {
        // Calls before attachView or after detach do nothing, so the chain does not move.
        if (view == null) {
            return;
        }
        if (!goalShown) {
            goalShown = true;
            view.onGoalComplete();
        } else {
            postWorkout.advance();
        }
    }

    @Override
    public void showCongratulations() {
        view.onWorkoutComplete();
    }

    @Override
    public void showBadge(Badge b) {
        view.onBadgeEarned(b);
    }

    @Override
    public void close() {
        view.onPopupClosed();
    }

    @Override
    public void showNoPlan() {
        // only reached when not opened from the summary
        view.onPopupClosed();
    }

    @Override
    public void detach() {
        this.view = null;
        postWorkout.detachView();
    }
}
