/*
 * Shows a badge over the workout map naming which best result the run set, and lets the user tap
 * the badge to flash its label. The best-run kind can arrive before or after the views exist.
 * setBestRun stores it and renders at once only when the fragment is added, and onViewCreated
 * renders any value already stored, so either order reaches onRouteReady. onViewCreated also tints
 * the badge background with the trainer theme's highlight color and colors the label with the
 * theme's text color.
 */
package com.pelvivio.aps.runner.ui.widget.log;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.presenter.WorkoutRunPresenter;
import com.pelvivio.aps.runner.ui.widget.workout.MapFragment;
import com.pelvivio.aps.runner.utils.BitmapHelper;

import app.data.WorkoutSession;

public class BestResultMapFragment extends MapFragment {

    private ImageView backgroundImage;

    private TextView resultText;

    private View resultView;

    /**
     * Which best result to show; it stays null until setBestRun. Any value other than the three
     * checked in onRouteReady hides the badge.
     */
    private WorkoutRunPresenter.BestWorkoutRun bestRun;

    private void setupMap() {
        // Show the result label briefly and block clicks until it hides again.
        resultView.setClickable(false);

        resultText.setVisibility(View.VISIBLE);
        // The label disappears after 2000 milliseconds, and clickability is restored only inside
        // this delayed action.
        resultText.postDelayed(() -> {
            resultText.setVisibility(View.GONE);
            resultView.setClickable(true);
        }, 2000);
    }

    private void onRouteReady() {
        // The label starts hidden on each render, and only a tap on the badge shows it.
        resultText.setVisibility(View.GONE);
        if (WorkoutRunPresenter.BestWorkoutRun.BEST_PACE == bestRun) {
            showResult(getString(R.string.log_best_pace));
        } else if (WorkoutRunPresenter.BestWorkoutRun.BEST_DISTANCE_AND_PACE == bestRun) {
            showResult(getString(R.string.log_best_pace_and_distance));
        } else if (WorkoutRunPresenter.BestWorkoutRun.BEST_DISTANCE == bestRun) {
            showResult(getString(R.string.log_best_distance));
        } else {
            resultView.setVisibility(View.GONE);
        }
    }

    private void showResult(String result) {
        resultText.setText(result);
        resultView.setVisibility(View.VISIBLE);

        // Each call replaces the previous listener, so rendering again does not stack handlers.
        resultView.setOnClickListener(v -> setupMap());
        resultView.setClickable(true);
    }

    @Override
    public void setWorkoutRun(WorkoutSession run) {
        super.setWorkoutRun(run);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resultView = view.findViewById(R.id.view_best_result);
        resultText = view.findViewById(R.id.tv_best_result);
        backgroundImage = view.findViewById(R.id.iv_best_bg);

        Trainer trainer = RunnerAndroidApplication.getInstance().getTrainer();
        @ColorRes int themeColorId = trainer.getTheme().getHighlightColor();

        int color = ContextCompat.getColor(RunnerAndroidApplication.getInstance(), themeColorId);

        @ColorRes int textColorId = trainer.getTheme().getTextColor();

        BitmapHelper.applyTintToView(
                BitmapFactory.decodeResource(RunnerAndroidApplication.getInstance().getResources(), R.drawable.ic_best_bg),
                backgroundImage, color
        );

        resultText.setTextColor(getResources().getColor(textColorId));

        // Renders a kind that setBestRun stored before the views were looked up here.
        if (null != bestRun) {
            onRouteReady();
        }
    }

    public void setBestRun(WorkoutRunPresenter.BestWorkoutRun run) {
        this.bestRun = run;

        // When the fragment is not added, the stored value is rendered later by onViewCreated
        // instead.
        if (isAdded()) {
            onRouteReady();
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_workout_run_map;
    }
}
