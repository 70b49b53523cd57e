/*
 * Shows an interval workout: a progress ring, the current exercise name, a preview of the next
 * exercise, elapsed time, a time-left label, distance and pace. bindViews looks up all views in
 * the base class's container and sizes the ring and the actions row from WorkoutLayoutSpec. It
 * also wires the next and previous buttons to the presenter's next and previous actions, and
 * finally calls resumeWork. After that, state arrives through the overridden setters and update
 * methods, which need bindViews to have run because the view fields are null until then. On
 * completion the ring is set to its end state and both buttons are disabled.
 */
package com.pelvivio.aps.runner.ui.view.runworkout;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.ui.widget.AutoFitTextView;
import com.pelvivio.aps.runner.ui.widget.CircleProgress;

import java.util.Locale;

import app.data.Workout;

class WorkoutScene extends BaseRunWorkoutScene {

    private CircleProgress progressView;
    private TextView timeLeftView;
    private TextView nextExLabelView;
    private TextView nextExDurationView;
    private ImageView nextExIconView;
    private TextView exerciseNameView;
    private TextView distanceView;
    private TextView paceView;
    private AutoFitTextView timesView;
    private TextView distanceUnitView;

    /**
     * Package-visible rather than private; onWorkoutCompleted disables both buttons.
     */
    View nextButton;
    View previousButton;

    WorkoutScene(WorkoutServiceBridge serviceBridge) {
        super(serviceBridge);
    }

    private void toggleRunning() {
        presenter.onNextPressed();
    }

    private void requestFinish() {
        // Wired to the previous button by bindViews; it forwards straight to the presenter's
        // previous action.
        presenter.onPreviousPressed();
    }

    private void setTimeLeft(int secondsLeft) {
        // Locale.US fixes the number formatting regardless of device locale, and the label text
        // here is not taken from resources.
        String timeLeft = String.format(Locale.US, "Time Left - %s", formatTime(secondsLeft));
        timeLeftView.setText(timeLeft);
    }

    private void setPreviousVisible(boolean isVisible) {
        // INVISIBLE rather than GONE keeps the button's space, so the other controls do not shift
        // when it appears or disappears.
        previousButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onWorkoutCompleted(Workout workout,
        boolean updatesEnabled,
        boolean isSocial,
        boolean showHelp) {

        // The ring is set with equal arguments and both buttons are disabled before the base
        // completion handling, so no further next or previous presses reach the presenter.
        progressView.setProgress(10, 10);
        nextButton.setEnabled(false);
        previousButton.setEnabled(false);

        super.onWorkoutCompleted(workout, updatesEnabled, isSocial, showHelp);
    }

    @Override
    public void setExerciseName(String exerciseName, boolean isFirstExercise) {
        exerciseNameView.setText(exerciseName);
        // The previous button is shown only when isFirstExercise is true; setExerciseNameRes
        // applies the same rule.
        setPreviousVisible(isFirstExercise);
    }

    @Override
    protected void loadTrainer() {
        super.loadTrainer();

        // Runs after the base trainer loading. progressView must already be bound by bindViews, or
        // the call below fails with a NullPointerException.
        Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();

        progressView.applyTrainerColors(trainer, false);
    }

    @Override
    void bindViews() {

        super.bindViews();

        final ViewGroup controlsLayout = container;

        progressView = controlsLayout.findViewById(R.id.circle_progress);
        // Starting state before the first update: no done tick and progress at 0 of 100.
        progressView.setShowDoneTick(false);
        progressView.setProgress(0, 100);

        exerciseNameView = controlsLayout.findViewById(R.id.tv_ex_name);

        timesView = controlsLayout.findViewById(R.id.tv_times);

        timeLeftView = controlsLayout.findViewById(R.id.tv_time_left);

        distanceView = controlsLayout.findViewById(R.id.tv_distance);
        distanceUnitView = controlsLayout.findViewById(R.id.tv_distance_unit);
        paceView = controlsLayout.findViewById(R.id.tv_pace);

        nextExDurationView = controlsLayout.findViewById(R.id.tv_next_ex_duration);

        nextExLabelView = controlsLayout.findViewById(R.id.tv_next_ex_label);

        nextExIconView = controlsLayout.findViewById(R.id.iv_next_ex);

        previousButton = controlsLayout.findViewById(R.id.btn_previous);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestFinish();
            }
        });

        nextButton = controlsLayout.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleRunning();
            }
        });

        WorkoutLayoutSpec layoutSpec = new WorkoutLayoutSpec(activityRef.get());

        View progressLayout = controlsLayout.findViewById(R.id.layout_progress);
        // The ring and its wrapping layout get the same square size from the spec, so the ring
        // fills it exactly.
        progressLayout.getLayoutParams().height = layoutSpec.circularSize;
        progressLayout.getLayoutParams().width = layoutSpec.circularSize;

        progressView.getLayoutParams().height = layoutSpec.circularSize;
        progressView.getLayoutParams().width = layoutSpec.circularSize;

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
            controlsLayout.findViewById(R.id.layout_actions).getLayoutParams();
        // Uses actionsTopSpace, where the free-run scene uses freeRunSpace for the same margin.
        lp.topMargin = layoutSpec.actionsTopSpace;

        timesView.setTextSizeRange(0, layoutSpec.timeTextSize);

        resumeWork();
    }

    private void setTimes(int elapsedTime) {
        timesView.setText(formatTime(elapsedTime));
    }

    @Override
    public void showEndingState() {
        // Only the duration text and the icon change; the next-exercise label keeps its last text.
        nextExDurationView.setText(R.string.workout_run_ending_text);
        nextExIconView.setImageResource(R.drawable.ic_finish);
    }

    @Override
    public void setPace(String paceText, String resUnitText) {
        paceView.setText(paceText);
    }

    @Override
    public void setDistance(String distanceText, String resUnitText) {
        distanceView.setText(distanceText);
        distanceUnitView.setText(resUnitText);
    }

    @Override
    public void setExerciseNameRes(int exerciseNameRes, boolean isFirstExercise) {
        exerciseNameView.setText(exerciseNameRes);
        setPreviousVisible(isFirstExercise);
    }

    @Override
    public void updateTimesWithTimeLeft(
        int exCount, int remainingSeconds,
        int elapsedTime, int secondsLeft) {

        // Updates the ring, elapsed clock and time-left label together; updateTimes below leaves
        // the time-left label with its last text.
        setProgressRange(exCount, remainingSeconds);
        setTimes(elapsedTime);
        setTimeLeft(secondsLeft);
    }

    @Override
    public void updateTimes(int exCount, int remainingSeconds, int elapsedTimeInSeconds) {

        setProgressRange(exCount, remainingSeconds);
        setTimes(elapsedTimeInSeconds);
    }

    private void setProgressRange(int exCount, int remainingSeconds) {
        progressView.setProgress(exCount, remainingSeconds);
    }

    @Override
    public void setNextExercise(String nextExLabel, ExerciseType exerciseType,
        String nextExText) {

        nextExDurationView.setText(nextExText);

        // getIconRes needs a live Context, so the icon is updated only while the activity is still
        // reachable; the text is set regardless.
        if ((activityRef != null) && (activityRef.get() != null)) {
            nextExIconView.setImageResource(
                exerciseType.getIconRes(activityRef.get()));
        }
    }

    @Override
    int getLayoutId() {
        return R.layout.scene_run_workout;
    }
}
