package workout;

/**
 * Screen that shows the logged runs of one workout, told by its {@link WorkoutManager} how loading
 * goes.
 */
public interface WorkoutView {

    /**
     * The workout and its logged runs are ready.
     */
    void onWorkoutLoaded(WorkoutLoader.JacksonConverter workout);

    /**
     * Loading the workout failed.
     */
    void onWorkoutError(Exception error);

    /**
     * Loading started (true) or ended (false).
     */
    void onLoadingChanged(boolean loading);
}
