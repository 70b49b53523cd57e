/*
 * Draws the pace chart in the same way as the distance tab. Each workout's latest result is read
 * from the training plan, placed three to a row, and handed to the chart with a pace unit label
 * chosen by the distance-unit preference. Unlike the distance tab, no key line is drawn.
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
import com.pelvivio.aps.runner.utils.DistanceUnit;

/**
 *
 * Presenting the pace chart
 */
public class PaceFragment extends AbsStatisticFragment {
    private static final String TAG = PaceFragment.class.getSimpleName();

    private RunnerChart chart;

    static PaceFragment newInstance() {
        return new PaceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_logs_statistic_pace, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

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

        // Workout i goes to [i / 3][i % 3], so a plan of 6 workouts gives 2 full rows; the count
        // is expected to be a multiple of three.
        float[][] pace = new float[plan.getWorkoutCount() / 3][3];

        for (int i = 0, index = 0, j = 0; i < plan.getWorkoutCount(); i++, j++) {
            Workout workout = plan.getWorkout(i);
            j = j % 3;
            int resultCount = workout.getResultCount();
            boolean succeed = resultCount > 0;
            float totalPace = succeed ? (float) workout.getResult(resultCount - 1).getPace(getContext(),
                    isImperial ? 2 : 1, false, 35f, 0) / 60f : 0;
            pace[index][j] = totalPace;
            if ((i + 1) % 3 == 0) {
                index++;
            }
        }
        String unitLabel = isImperial ?
                getString(R.string.runchart_unit_pace_imperial) : getString(R.string.runchart_unit_pace_metric);
        // This overload takes only a label and the grid, so the chart gets no key value or key
        // label.
        chart.setData(unitLabel, pace);
    }

    @Override
    void reloadData() {
        updateChart();
    }
}
