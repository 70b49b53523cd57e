/*
 * Defines the contract between a workout screen and its loader: the screen sets itself as
 * listener, asks for a load, and may then remove runs from the loaded result.
 */
package workout;

import android.content.Context;

/**
 * Loads one workout (a plan week or the free runs) with its logged runs, and removes runs from it.
 */
public interface WorkoutManager {

    /**
     * Only the listener set when load runs receives that load's callbacks.
     */
    void setListener(WorkoutView listener);

    /**
     * Loads the free runs when isFree is set, else the plan week at workoutIndex; the result goes
     * to the listener and is kept for {@link #getResult()}.
     */
    void load(Context context, boolean isFree, int workoutIndex);

    /**
     * @return The last result loaded, or null before the first load.
     */
    WorkoutLoader.JacksonConverter getResult();

    /**
     * Deletes the logged run with the given session index from the loaded workout.
     */
    boolean removeWorkout(int sessionIndex);
}
