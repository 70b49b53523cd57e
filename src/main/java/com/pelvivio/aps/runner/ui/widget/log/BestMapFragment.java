/*
 * Extends the workout map fragment with its own layout and a "best result" badge. `showBestResult`
 * picks a label from the `BestWorkoutRun` value, or hides the badge. Tapping the badge shows the
 * label for two seconds.
 */
package com.pelvivio.aps.runner.ui.widget.log;

import app.data.WorkoutSession;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.presenter.WorkoutRunPresenter;
import com.pelvivio.aps.runner.ui.widget.workout.MapFragment;

public class BestMapFragment extends MapFragment {

    View resultView;
    TextView resultText;

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_workout_run_map;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        resultView = view.findViewById(R.id.view_best_result);
        resultText = view.findViewById(R.id.tv_best_result);
    }

    @Override
    public void setWorkoutRun(WorkoutSession workoutRun) {
        super.setWorkoutRun(workoutRun);
    }

    /**
     * Call this only after `onViewCreated` has found the views. Each call hides the label first.
     * Any other value, including null, hides the whole badge.
     */
    public void showBestResult(WorkoutRunPresenter.BestWorkoutRun run) {
        resultText.setVisibility(View.GONE);
        if(WorkoutRunPresenter.BestWorkoutRun.BEST_PACE == run) {
            showBestText(getString(R.string.log_best_pace));
        } else if (WorkoutRunPresenter.BestWorkoutRun.BEST_DISTANCE_AND_PACE == run) {
            showBestText(getString(R.string.log_best_pace_and_distance));
        } else if (WorkoutRunPresenter.BestWorkoutRun.BEST_DISTANCE == run) {
            showBestText(getString(R.string.log_best_distance));
        } else {
            resultView.setVisibility(View.GONE);
        }
    }

    private void showBestText(String text) {
        resultText.setText(text);
        resultView.setVisibility(View.VISIBLE);
        resultView.setOnClickListener(v -> disableUntilDelay());
        resultView.setClickable(true);
    }

    /**
     * Clicks stay disabled for the 2000 ms so repeated taps cannot queue overlapping hide
     * callbacks.
     */
    final void disableUntilDelay() {
        resultView.setClickable(false);
        resultText.setVisibility(View.VISIBLE);
        // Hide the text again and re-enable clicks after the delay
        resultText.postDelayed(() -> {
            resultText.setVisibility(View.GONE);
            resultView.setClickable(true);
        }, 2000L);
    }
}
