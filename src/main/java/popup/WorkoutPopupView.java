package popup;

import com.pelvivio.runner.dataset.badge.Badge;

/**
 * Screen that shows the popups after a workout, one at a time, as the presenter asks.
 */
public interface WorkoutPopupView {

    /** Shows the workout complete popup. */
    void onWorkoutComplete();

    /** Shows the congratulations on the plan progress. */
    void onGoalComplete();

    /** Shows a badge the workout earned. */
    void onBadgeEarned(Badge badge);

    /** No popup is left to show. */
    void onPopupClosed();
}
