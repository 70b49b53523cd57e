/*
 * Turns the workout service's messages into calls on the attached scene, and turns the scene's
 * button presses into service commands. Every message first updates cached state: pause flag,
 * elapsed second, distance and pace. The scene is redrawn only when one is attached, so refresh()
 * can repaint a newly attached view from that cache. init() or a selection-sync message must
 * supply a workout before progress can be shown; until then showProgress does nothing. Resetting
 * shownExerciseIndex to -1 is how any step forces the exercise labels to be drawn again on the
 * next progress update.
 */
package presenter;

import static com.pelvivio.aps.runner.service.RunnerBackgroundService.*;

import android.content.Context;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.config.ActivityLifecycleManager;
import com.pelvivio.aps.runner.ui.view.runworkout.ExerciseType;
import com.pelvivio.aps.runner.ui.view.runworkout.WorkoutServiceBridge;
import com.pelvivio.aps.runner.utils.DistanceUnit;

import java.lang.ref.WeakReference;
import java.util.Locale;

import app.data.SampleRange;
import app.data.TrainingPlan;
import app.data.Workout;

/**
 * Presenter of a run scene. It follows the workout messages of RunnerBackgroundService (type in
 * Message.arg1, int value in arg2, double value in the data bundle): the elapsed time gives the
 * current and next exercise and the timers, the GPS values give distance and pace, and pause,
 * completion, abort and the answer to a quit request go to the scene. The scene's buttons become
 * workout commands through the service bridge.
 */
public class RunWorkoutPresenter implements RunWorkoutController {

    /** Below this tracked distance, in metres, the distance of a completed run is entered by hand. */
    private static final double MIN_TRACKED_DISTANCE = 100.0;

    /**
     * Outgoing channel to the service; it only ever carries pause, resume, next and previous
     * commands.
     */
    private final WorkoutServiceBridge serviceBridge;
    /**
     * Held weakly so the presenter does not keep a finished activity alive; only isInBackground
     * reads it.
     */
    private WeakReference<AppCompatActivity> activityRef;
    /**
     * Null between detach() and the next attachView(); every drawing path checks it, while
     * messages still update the cached fields.
     */
    private WorkoutEventListener view;

    /**
     * Chooses between the two timer updates and decides whether week-selection syncs may replace
     * the workout.
     */
    private boolean freeRun;
    /**
     * May stay null when the application has no plan loaded; progress is then not shown at all.
     */
    private Workout workout;
    /**
     * Changed only by the service's started, resumed and suspended messages, never by a button
     * press directly.
     */
    private boolean paused;
    /** Last elapsed second reported, or -1 before the first progress message. */
    private int elapsedSeconds = -1;
    /** Index of the exercise on show, or -1 when it is to be shown again. */
    private int shownExerciseIndex = -1;
    /** Distance in metres, or a negative value while none is known. */
    private double distance = -1.0;
    /**
     * Average pace in seconds per metre; zero or less is shown as unknown.
     */
    private double pace = 0.0;

    public RunWorkoutPresenter(WorkoutServiceBridge serviceBridge) {
        this.serviceBridge = serviceBridge;
    }

    @Override
    public void attachActivity(AppCompatActivity activity) {
        // A reference that has been cleared later makes isInBackground report true.
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void attachView(WorkoutEventListener view) {
        this.view = view;
    }

    @Override
    public void detach() {
        // After this, incoming messages only update the cached state, which refresh() redraws once
        // a view is attached again.
        this.view = null;
        this.activityRef = null;
    }

    @Override
    public void init(boolean isFreeRun, int workoutIndex) {
        // Elapsed time, distance and pace are not reset here; only the workout and the label index
        // change.
        this.freeRun = isFreeRun;
        this.workout = loadWorkout(isFreeRun, workoutIndex);
        this.shownExerciseIndex = -1;
    }

    @Override
    public void refresh() {
        if (view == null) {
            return;
        }
        view.onPausedChanged(paused, isInBackground());
        if (elapsedSeconds >= 0) {
            // Forces the labels to be drawn even if the exercise is unchanged, because the new
            // view has not shown them yet.
            shownExerciseIndex = -1;
            showProgress(elapsedSeconds);
        }
        if (distance >= 0) {
            showDistance();
        }
        showPace();
    }

    @Override
    public boolean isInBackground() {
        // With no activity attached, or one already collected, the screen counts as in the
        // background.
        AppCompatActivity activity = activityRef != null ? activityRef.get() : null;
        if (activity == null) {
            return true;
        }
        // Only the RESUMED status recorded for the activity's class name counts as the foreground.
        // Calling equals on the constant also handles a null status, which counts as background.
        return !ActivityLifecycleManager.Status.RESUMED.equals(
                ActivityLifecycleManager.getInstance().getStatus(activity.getClass().getName()));
    }

    @Override
    public void handleMessage(Message message) {
        // Dispatches on the type in arg1; unknown types fall through to the default and are
        // ignored.
        switch (message.arg1) {
            case MESSAGE_TYPE_WORKOUT_STARTED:
            case MESSAGE_TYPE_WORKOUT_RESUMED:
                setPaused(false);
                break;
            case MESSAGE_TYPE_WORKOUT_SUSPENDED:
                setPaused(true);
                break;
            case MESSAGE_TYPE_WORKOUT_PROGRESS:
                // Cached so that refresh() can redraw the timers for a later view.
                elapsedSeconds = message.arg2;
                showProgress(elapsedSeconds);
                break;
            case MESSAGE_TYPE_WORKOUT_COMPLETED:
                // Example: distance still -1 (no fix yet) or 80 m gives showDistanceEntry true,
                // while 2500 m gives false. ignoreDistance is always false from here.
                if (view != null) {
                    // Too short a tracked distance (a treadmill run, or no GPS) is entered by hand.
                    view.onWorkoutCompleted(workout, freeRun, distance < MIN_TRACKED_DISTANCE, false);
                }
                break;
            case MESSAGE_TYPE_WORKOUT_ABORTED:
                if (view != null) {
                    view.onStopRequested();
                }
                break;
            case MESSAGE_TYPE_STOP_SERVICE:
                if (view != null) {
                    view.finishActivity();
                }
                break;
            case MESSAGE_TYPE_WORKOUT_SELECTION_SYNC:
                // The service runs the week in arg2; a free run keeps its own workout.
                if (!freeRun) {
                    // Loads week arg2 of the default plan, and resets the label index so the new
                    // exercises are drawn.
                    workout = loadWorkout(false, message.arg2);
                    shownExerciseIndex = -1;
                }
                break;
            case MESSAGE_TYPE_FREE_RUN_SELECTION_SYNC:
                // Switches to a free run whatever init() set, using week 0 of the free-run plan.
                freeRun = true;
                workout = loadWorkout(true, 0);
                shownExerciseIndex = -1;
                break;
            case MESSAGE_TYPE_RECENT_PACE:
                // arg2 is 1 while the run is less than a minute old: nothing worth saving yet.
                if (view != null) {
                    view.onRequestCheck(message.arg2 == 0);
                }
                break;
            case MESSAGE_TYPE_GPS_CURRENT_PACE:
                // The double in the bundle is stored as the distance in metres; a missing value
                // gives -1, which refresh() then skips.
                distance = message.getData().getDouble(BUNDLE_KEY_DOUBLE_PARAMETER, -1.0);
                showDistance();
                break;
            case MESSAGE_TYPE_GPS_AVERAGE_PACE:
                // A missing value gives 0, which is shown as "--:--".
                pace = message.getData().getDouble(BUNDLE_KEY_DOUBLE_PARAMETER, 0.0);
                showPace();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActionsClicked() {
        // Decided by the last state the service reported; paused itself changes only when the
        // service answers with a resumed or suspended message.
        serviceBridge.sendWorkoutCommand(paused ? COMMAND_RESUME_WORKOUT : COMMAND_PAUSE_WORKOUT);
    }

    @Override
    public void onNextPressed() {
        // Next past the last exercise completes the workout; this is how a free run is ended.
        serviceBridge.sendWorkoutCommand(COMMAND_NEXT_INTERVAL);
    }

    @Override
    public void onPreviousPressed() {
        serviceBridge.sendWorkoutCommand(COMMAND_PREV_INTERVAL);
    }

    private static Workout loadWorkout(boolean isFreeRun, int workoutIndex) {
        // A free run always uses week 0 of the free-run plan; otherwise workoutIndex selects the
        // week of the default plan. If the plan is null, the result is null.
        RunnerAndroidApplication app = RunnerAndroidApplication.getInstance();
        TrainingPlan plan = isFreeRun ? app.getFreeRunPlan() : app.getDefaultTrainingPlan();
        return plan != null ? plan.getWeek(isFreeRun ? 0 : workoutIndex) : null;
    }

    private void setPaused(boolean paused) {
        this.paused = paused;
        if (view != null) {
            // The background flag is sent together with the pause state, so the scene can react
            // differently when it is not in front.
            view.onPausedChanged(paused, isInBackground());
        }
    }

    /**
     * Shows the exercise at the elapsed time, the one after it and the timers. The exercise labels
     * change only when another exercise is reached; past the last one the workout is complete.
     */
    private void showProgress(int elapsed) {
        if (view == null || workout == null) {
            return;
        }
        SampleRange exercise = workout.getStepAtTime(elapsed);
        // When no step covers the elapsed time, the index becomes the step count, one past the
        // last step, and that means the workout is complete. Otherwise the step's level is used as
        // its index.
        int exerciseIndex = exercise == null ? workout.getStepCount() : exercise.getLevel();

        // Labels are redrawn only on a change of exercise, so the per-second updates touch only
        // the timers.
        if (exerciseIndex != shownExerciseIndex) {
            shownExerciseIndex = exerciseIndex;
            if (exercise != null) {
                // hasPrevious is true for every index above 0, including the completed state.
                view.setExerciseName(exercise.getLabel(), exerciseIndex > 0);
            } else {
                view.setExerciseNameRes(R.string.workout_complete, exerciseIndex > 0);
            }

            // Example with 5 steps: index 3 gives step 4 as next, while index 4 (last) or 5
            // (complete) gives none, which leads to showEndingState.
            SampleRange next = exerciseIndex < workout.getStepCount() - 1 ? workout.getStep(exerciseIndex + 1) : null;
            ExerciseType nextType = next != null ? ExerciseType.parse(next.getGroup()) : null;
            if (next == null) {
                view.showEndingState();
            } else if (nextType != null) {
                view.setNextExercise(next.getLabel(), nextType, formatTime(next.getLength()));
            }
        }

        // Example: a step that starts at 120 s, with elapsed 150, gives 30 s done. After
        // completion, done and length are both 1, which reads as a full exercise.
        int exerciseDone = exercise != null ? elapsed - exercise.getStart() : 1;
        int exerciseLength = exercise != null ? exercise.getLength() : 1;
        if (freeRun) {
            view.updateTimes(exerciseDone, exerciseLength, elapsed);
        } else {
            view.updateTimesWithTimeLeft(exerciseDone, exerciseLength, elapsed,
                    Math.max(0, workout.getTotalDuration() - elapsed));
        }
    }

    /**
     * Distance in miles or kilometres with two decimals, e.g. 5000 m gives "5.00" metric or "3.11"
     * imperial.
     */
    private void showDistance() {
        if (view == null) {
            return;
        }
        Context context = RunnerAndroidApplication.getInstance();
        // The unit is read from preferences on every call, so a change of setting shows on the
        // next message or refresh.
        boolean imperial = DistanceUnit.fromPreferences(context) == DistanceUnit.imperial;
        String text = "0.00";
        // A distance of zero or less, including the unknown -1, is shown as "0.00". 1609.344 is
        // metres per mile.
        if (distance > 0.0) {
            text = String.format(Locale.US, "%.2f", imperial ? distance / 1609.344 : distance / 1000.0);
        }
        view.setDistance(text, context.getString(imperial ? R.string.info_distance_unit_mile
                : R.string.info_distance_unit_km));
    }

    /**
     * Pace in minutes and seconds per mile or kilometre, e.g. 0.36 s/m gives "06:00" metric; an
     * unknown pace shows "--:--".
     */
    private void showPace() {
        if (view == null) {
            return;
        }
        Context context = RunnerAndroidApplication.getInstance();
        boolean imperial = DistanceUnit.fromPreferences(context) == DistanceUnit.imperial;
        String text = "--:--";
        if (pace > 0.0) {
            double secondsPerUnit = imperial ? pace * 1609.344 : pace * 1000.0;
            // Example, imperial: 0.36 s/m × 1609.344 = 579.36 s, which gives 9 min and 39 s, shown
            // as "09:39"; fractions of a second are dropped.
            text = String.format(Locale.US, "%02d:%02d", (int) (secondsPerUnit / 60.0), (int) (secondsPerUnit % 60.0));
        }
        view.setPace(text, context.getString(imperial ? R.string.info_pace_unit_mile
                : R.string.info_pace_unit_km));
    }

    private static String formatTime(int seconds) {
        // Example: 90 gives "01:30". Minutes above 99 simply take more digits.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
