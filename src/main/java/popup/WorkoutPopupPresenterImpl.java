package popup;

import android.content.Context;

import com.pelvivio.runner.dataset.badge.Badge;

import java.util.ArrayList;
import java.util.List;

import badges.Initializer;

/**
 * Popup chain after a workout: a plan workout first gets the congratulations on the plan
 * progress, then every badge the workout earned gets its popup, one at a time, then every workout
 * gets the workout complete popup, then the chain closes. A free run has no plan progress, so it
 * starts with the badges.
 */
public class WorkoutPopupPresenterImpl implements WorkoutPopupPresenter {

    private static final int STEP_GOAL = 0;
    private static final int STEP_BADGES = 1;
    private static final int STEP_WORKOUT = 2;
    private static final int STEP_CLOSE = 3;

    private WorkoutPopupView view;
    private int step;
    private List<Badge> badges;

    /**
     * The screens of the chain read the workout themselves, so only whether it was a free run is
     * kept here. The badges the workout log now earns are taken (and stored as earned) at once.
     */
    public WorkoutPopupPresenterImpl(Context context, int workoutIndex, boolean freeRun) {
        this.step = freeRun ? STEP_BADGES : STEP_GOAL;
        this.badges = new ArrayList<>(new Initializer().getBadges());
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
                step = STEP_BADGES;
                view.onGoalComplete();
                break;
            case STEP_BADGES:
                // one badge per call; with none left the chain goes on to the workout popup
                if (!badges.isEmpty()) {
                    view.onBadgeEarned(badges.remove(0));
                    break;
                }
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
