/*
 * Declares every callback a run-screen scene can receive, each with an empty default so that a
 * scene overrides only what it shows. RunWorkoutPresenter is the caller of the exercise, timer,
 * distance, pace, pause, completion, stop and quit-check methods, and always checks first that a
 * scene is attached. The GPS status comes through the inherited GpsStatusListener. Completion is a
 * two-step path: onWorkoutCompleted lets a scene show its completed state, and its default goes
 * straight on to onWorkoutFinished, which leaves the screen.
 */
package presenter;

import com.pelvivio.aps.runner.ui.view.runworkout.ExerciseType;

import app.data.Workout;

/**
 * The run screen's scenes as the workout presenter and the scene controller see them. Every scene
 * shows the GPS status; the rest is shown only by the scenes that have a place for it, so each
 * method does nothing unless a scene overrides it.
 */
public interface WorkoutEventListener extends GpsStatusListener {

    /**
     * The service aborted the workout: the screen stops the service and closes.
     */
    default void onStopRequested() {
    }

    /**
     * The selected trainer is to be shown again.
     */
    default void onTrainerSwitch() {
    }

    /**
     * The service went away: the screen closes.
     */
    default void finishActivity() {
    }

    /**
     * Answer to a quit request: whether the run so far is long enough to ask the user to save it
     * (true), or can be dropped at once (false).
     */
    default void onRequestCheck(boolean required) {
    }

    /**
     * The current exercise is the last one: no exercise follows.
     */
    default void showEndingState() {
    }

    default void onStateChanged(int state, boolean force) {
    }

    default void onExerciseUpdate(String title, ExerciseType type, String subtitle) {
    }

    default void onTextUpdate(String text, boolean important) {
    }

    /**
     * The workout was paused or resumed.
     *
     * @param isPaused     whether it is paused now
     * @param onBackground whether the screen is not in front
     */
    default void onPausedChanged(boolean isPaused, boolean onBackground) {
    }

    /**
     * The service completed the workout. Scenes show the completed state here; by default the
     * screen goes on to finish the workout.
     */
    default void onWorkoutCompleted(Workout workout, boolean isFreeRun, boolean showDistanceEntry,
                                    boolean ignoreDistance) {
        // A scene that overrides onWorkoutCompleted without calling this default must call
        // onWorkoutFinished itself, or the screen never moves on.
        onWorkoutFinished(workout, isFreeRun, showDistanceEntry, ignoreDistance);
    }

    /**
     * Leaves the screen for the follow-up of a completed workout.
     *
     * @param completedWorkout  the workout that was run
     * @param isFreeRun         whether it was a free run
     * @param showDistanceEntry whether too little distance was tracked, so the distance is to be
     *                          entered by hand
     * @param ignoreDistance    passed on to the follow-up screen
     */
    default void onWorkoutFinished(Workout completedWorkout, boolean isFreeRun, boolean showDistanceEntry,
                                   boolean ignoreDistance) {
    }

    /**
     * @param exerciseName    the label of the current exercise
     * @param hasPrevious     whether an exercise comes before it
     */
    default void setExerciseName(String exerciseName, boolean hasPrevious) {
    }

    /**
     * As {@link #setExerciseName(String, boolean)}, with the name as a string resource.
     */
    default void setExerciseNameRes(int exerciseNameRes, boolean hasPrevious) {
    }

    /**
     * @param paceText the average pace, "mm:ss" per unit
     * @param unitText the pace unit
     */
    default void setPace(String paceText, String unitText) {
    }

    /**
     * @param distanceText the distance run, in the display unit
     * @param unitText     the distance unit
     */
    default void setDistance(String distanceText, String unitText) {
    }

    /**
     * Timer update of a workout with a set length.
     *
     * @param exerciseDone   seconds done of the current exercise
     * @param exerciseLength seconds the current exercise lasts
     * @param elapsedTime    seconds since the workout started
     * @param secondsLeft    seconds left of the whole workout
     */
    default void updateTimesWithTimeLeft(int exerciseDone, int exerciseLength, int elapsedTime, int secondsLeft) {
    }

    /**
     * Timer update of a free run, which has no set length.
     */
    default void updateTimes(int exerciseDone, int exerciseLength, int elapsedTime) {
    }

    /**
     * @param nextExLabel  the label of the next exercise
     * @param exerciseType its type
     * @param nextExText   its length, "mm:ss"
     */
    default void setNextExercise(String nextExLabel, ExerciseType exerciseType, String nextExText) {
    }
}
