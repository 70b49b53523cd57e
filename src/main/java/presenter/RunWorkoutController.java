/*
 * Contract between a run scene and its workout controller: the activity and a WorkoutEventListener
 * are attached, init picks the workout, and service messages and button presses flow in through
 * the remaining methods.
 */
package presenter;

import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Drives a run scene: keeps the workout state the service reports and turns the scene's buttons
 * into service commands.
 */
public interface RunWorkoutController {

    void attachActivity(AppCompatActivity activity);

    void attachView(WorkoutEventListener view);

    /**
     * Lets go of the activity and the view; both may be attached again.
     */
    void detach();

    /**
     * @param isFreeRun    whether the workout is a free run
     * @param workoutIndex the week of the training plan, ignored for a free run
     */
    void init(boolean isFreeRun, int workoutIndex);

    /**
     * Shows the state known so far on the attached view.
     */
    void refresh();

    /**
     * @return whether the screen is not in front
     */
    boolean isInBackground();

    /**
     * Takes a message the workout service sent to the screen.
     */
    void handleMessage(Message message);

    /**
     * The pause/resume button was pressed.
     */
    void onActionsClicked();

    /**
     * The next button was pressed.
     */
    void onNextPressed();

    /**
     * The previous button was pressed.
     */
    void onPreviousPressed();
}
