/*
 * Reads a workout and its completed sessions from the application's training plans and reports
 * progress to a WorkoutView. load runs on the calling thread and brackets the work with
 * onLoadingChanged(true) and onLoadingChanged(false). It keeps the JacksonConverter it builds for
 * getResult and removeWorkout, which both depend on an earlier successful load.
 */
package workout;

import android.content.Context;

import com.pelvivio.aps.runner.RunnerAndroidApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.data.TrainingPlan;
import app.data.Workout;
import app.data.WorkoutSession;

/**
 * Loads a workout of the current plans: the free run week for a free run, else the week of the
 * default plan at the given index. Its logged runs are the sessions with status 3 (completed); a
 * run without GPS points was run on a treadmill.
 */
public class WorkoutLoader implements WorkoutManager {

    /** Status of a completed session. */
    private static final int STATUS_COMPLETED = 3;

    private WorkoutView listener;
    private Context context;
    /**
     * Holds the last successfully loaded workout, shared by getResult and removeWorkout.
     */
    private JacksonConverter result;

    @Override
    public void setListener(WorkoutView listener) {
        this.listener = listener;
    }

    @Override
    public void load(Context context, boolean isFree, int workoutIndex) {
        // Only the application context is kept: it outlives the screen that passed the context in,
        // and removeWorkout uses it later.
        this.context = context.getApplicationContext();
        if (listener != null) {
            listener.onLoadingChanged(true);
        }
        try {
            // result is assigned only on success, so a failed load leaves the previous result in
            // place.
            result = read(isFree, workoutIndex);
            if (listener != null) {
                listener.onWorkoutLoaded(result);
            }
        } catch (RuntimeException e) {
            if (listener != null) {
                listener.onWorkoutError(e);
            }
        } finally {
            if (listener != null) {
                listener.onLoadingChanged(false);
            }
        }
    }

    @Override
    public JacksonConverter getResult() {
        return result;
    }

    @Override
    public boolean removeWorkout(int sessionIndex) {
        // Before any successful load there is no workout to remove from.
        if (result == null) {
            return false;
        }
        // The loaded result keeps its runs until the next load: the screen counts them to decide
        // whether the deleted run was its last one.
        return result.getWorkout().removeSession(context, sessionIndex);
    }

    private static JacksonConverter read(boolean isFree, int workoutIndex) {
        RunnerAndroidApplication app = RunnerAndroidApplication.getInstance();
        // A free run always reads week 0 of the free run plan and ignores workoutIndex; a plan
        // workout uses workoutIndex as the week.
        TrainingPlan plan = isFree ? app.getFreeRunPlan() : app.getDefaultTrainingPlan();
        Workout workout = plan.getWeek(isFree ? 0 : workoutIndex);
        if (workout == null) {
            throw new IllegalArgumentException("No workout at index " + workoutIndex);
        }

        List<WorkoutEntry> entries = new ArrayList<>();
        for (WorkoutSession session : workout.getSessions()) {
            // Unfinished sessions are left out, so entry positions differ from session indexes.
            // For example, with sessions 0, 1 and 2 and session 1 aborted, the entries hold
            // sessions 0 and 2.
            if (session.getStats().getStatus() == STATUS_COMPLETED) {
                // hasPoints is asked once per session here, so the treadmill flag is fixed at load
                // time.
                entries.add(new WorkoutEntry(session, !session.getTrack().hasPoints(app)));
            }
        }
        return new JacksonConverter(isFree, workout, entries);
    }

    /**
     * A loaded workout and its logged runs, in session order.
     */
    public static class JacksonConverter {
        private final boolean free;
        private final Workout workout;
        private final List<WorkoutEntry> entries;

        JacksonConverter(boolean free, Workout workout, List<WorkoutEntry> entries) {
            this.free = free;
            this.workout = workout;
            this.entries = entries;
        }

        public boolean isFree() {
            return free;
        }

        public Workout getWorkout() {
            return workout;
        }

        public List<WorkoutEntry> getEntries() {
            // Returns a read-only view of the list built by read, which nothing here changes
            // afterwards.
            return Collections.unmodifiableList(entries);
        }

        /**
         * @return The logged run with the given session index, or null when there is none.
         */
        public WorkoutEntry getEntry(int sessionIndex) {
            // Searches by session index, not list position, because unfinished sessions were
            // skipped. In the example above, getEntry(2) returns the second entry and getEntry(1)
            // returns null.
            for (WorkoutEntry entry : entries) {
                if (entry.getSession().getIndex() == sessionIndex) {
                    return entry;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            // For example, a plan workout with two completed sessions gives "Workout Week 1 Day 1,
            // 2 runs".
            return "Workout " + workout.getName() + (free ? " (free run)" : "") + ", " + entries.size() + " runs";
        }
    }

    /**
     * One logged run of a workout.
     */
    public static class WorkoutEntry {
        private final WorkoutSession session;
        private final boolean treadmill;

        WorkoutEntry(WorkoutSession session, boolean treadmill) {
            this.session = session;
            this.treadmill = treadmill;
        }

        public WorkoutSession getSession() {
            return session;
        }

        /**
         * @return Whether the run has no GPS route (run on a treadmill).
         */
        public boolean isTreadmill() {
            return treadmill;
        }
    }
}
