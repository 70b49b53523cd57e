/*
 * Draws the distance chart. On each resume and each data-change event it reads the training plan,
 * takes the distance of the latest result for every workout, and groups the workouts three to a
 * row. It then passes that grid plus a labelled key value to the chart, in miles or kilometres as
 * the distance-unit preference says.
 */
package com.pelvivio.aps.runner.ui.view.log.statistic;

import app.data.TrainingPlan;
import app.data.Workout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.widget.log.RunnerChart;
import com.pelvivio.aps.runner.utils.DistanceCalculator;
import com.pelvivio.aps.runner.utils.DistanceUnit;

/**
 *
 * Presenting the distance chart
 */
public class DistanceFragment extends AbsStatisticFragment {
    private static final String TAG = DistanceFragment.class.getSimpleName();

    private RunnerChart chart;

    static DistanceFragment newInstance() {
        return new DistanceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_logs_statistic_distance, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The chart is bound only here, so updateChart depends on being called after the view
        // exists, which onResume and the base class's resumed check provide.
        chart = (RunnerChart) view.findViewById(R.id.active_runner_chart);
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadData();
    }

    private void updateChart() {
        boolean isImperial = DistanceUnit.fromPreferences(getContext()) == DistanceUnit.imperial;
        TrainingPlan plan = RunnerAndroidApplication.getInstance().getTrainingPlan();
        // Workout i lands in row i / 3, column i % 3, so with 9 workouts workout 4 goes to [1][1].
        // The row count uses integer division, so the plan is expected to hold a multiple of three
        // workouts.
        float[][] distance = new float[plan.getWorkoutCount() / 3][3];
        for (int i = 0, index = 0, j = 0; i < plan.getWorkoutCount(); i++, j++) {
            Workout workout = plan.getWorkout(i);
            j = j % 3;
            int resultCount = workout.getResultCount();
            boolean succeed = resultCount > 0;
            // Only the last recorded result counts; a workout with no results plots as 0.
            float totalDistance = succeed ? (float) workout.getResult(resultCount - 1).getDistance(getContext(),
                    isImperial ? 2 : 1, false, 35f, 0) : 0;
            distance[index][j] = totalDistance;
            if ((i + 1) % 3 == 0) {
                index++;
            }
        }

        String unitLabel = isImperial ?
                getString(R.string.util_mi) : getString(R.string.util_km);
        String keyLabel = getString(R.string.training_plan_key_label);
        // The key number resource is read as kilometres, so 5 becomes 5000 metres before
        // conversion to the chosen unit; the resource must parse as a float.
        float keyNumber = (float) DistanceCalculator.fromMeters(isImperial,
                Float.valueOf(getString(R.string.training_plan_key_number)) * 1000.0);
        chart.setData(unitLabel, distance, keyNumber, keyLabel);
    }

    @Override
    void reloadData() {
        updateChart();
    }
}
