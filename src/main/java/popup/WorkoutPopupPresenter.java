/*
 * Contract for the presenter that steps through the popups after a workout.
 */
package popup;

/**
 * Decides which popup follows a workout; each showNextPopup shows one popup or closes the chain.
 */
public interface WorkoutPopupPresenter {

    void attachView(WorkoutPopupView view);

    /**
     * Shows the next popup on the view, or tells it the chain is over.
     */
    void showNextPopup();

    /**
     * Releases the view set by attachView.
     */
    void detach();
}
