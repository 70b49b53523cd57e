package popup;

import android.content.Context;

/**
 * Popup chain after a workout: a plan workout first gets the congratulations on the plan
 * progress, then every workout gets the workout complete popup, then the chain closes. A free run
 * has no plan progress, so it starts with the workout complete popup.
 */
public class WorkoutPopupPresenterImpl implements WorkoutPopupPresenter {

    private static final int STEP_GOAL = 0;
    private static final int STEP_WORKOUT = 1;
    private static final int STEP_CLOSE = 2;

    private WorkoutPopupView view;
    private int step;

    /**
     * The screens of the chain read the workout themselves, so only whether it was a free run is
     * kept here.
     */
    public WorkoutPopupPresenterImpl(Context context, int workoutIndex, boolean freeRun) {
        this.step = freeRun ? STEP_WORKOUT : STEP_GOAL;
    }

    @Override
    public void attachView(WorkoutPopupView view) {
        this.view = view;
    }

    @Override
    public void showNextPopup() {
        if (view == null) {
            return;
        }
        switch (step) {
            case STEP_GOAL:
                step = STEP_WORKOUT;
                view.onGoalComplete();
                break;
            case STEP_WORKOUT:
                step = STEP_CLOSE;
                view.onWorkoutComplete();
                break;
            default:
                view.onPopupClosed();
                break;
        }
    }

    @Override
    public void detach() {
        this.view = null;
    }
}
