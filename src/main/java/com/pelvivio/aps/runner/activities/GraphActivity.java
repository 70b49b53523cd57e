/*
 * Charts the current training plan as bars, one group per workout and one bar per segment whose
 * type id is 3, in either pace or distance mode. The radio group picks the mode: onCreate draws
 * the initially checked tab, and onCheckedChanged redraws on every change. Units follow the
 * current UnitSystem for labels, goal line and segment values.
 */
package com.pelvivio.aps.runner.activities;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.UnitSystem;
import com.pelvivio.aps.runner.data.TrainingPlan;
import com.pelvivio.aps.runner.data.Workout2;
import com.pelvivio.aps.runner.data.WorkoutSegmentEntry;
import com.pelvivio.aps.runner.views.ActiveRunnerChart;
import com.pelvivio.aps.runner.views.ChartBar;
import com.pelvivio.aps.runner.views.ChartGroup;
import com.pelvivio.aps.runner.views.TopHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GraphActivity extends RunnerBaseActivity implements RadioGroup.OnCheckedChangeListener {
    private RadioGroup modeGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.graph_layout);

        TopHeader header = (TopHeader) findViewById(R.id.topHeader);
        header.setLabel(R.string.graph_title);
        header.addAction(R.string.log_btn_workout_stats, new WorkoutStatsClickListener(this), true);

        modeGroup = (RadioGroup) findViewById(R.id.radioGroupViewMode);
        modeGroup.setOnCheckedChangeListener(this);
        updateChart(modeGroup.getCheckedRadioButtonId() == R.id.radioTabPace);
    }

    /**
     * Rebuilds every group from scratch on each call and replaces the chart's groups, so switching
     * modes never mixes old bars with new ones.
     */
    protected void updateChart(boolean isPace) {
        ActiveRunnerChart chart = (ActiveRunnerChart) findViewById(R.id.activeRunnerChart);
        List<ChartGroup> chartGroups = new ArrayList<ChartGroup>();
        TrainingPlan trainingPlan = ((RunnerAndroidApplication) getApplication()).getTrainingPlan();

        final boolean isImperial = (UnitSystem.getCurrent(this) == UnitSystem.IMPERIAL);
        // Converts plan distance using 1609.344 per mile or 1000 per kilometre. A distance of 5000
        // gives a goal of about 3.107 in imperial units or 5.0 in metric.
        final float goalValue = (float) (trainingPlan.getDistance() / (isImperial ? 1609.344 : 1000));

        chart.setUnitLabel(isPace
                ? getString(isImperial ? R.string.graph_unit_pace_imperial : R.string.graph_unit_pace_metric)
                : getString(isImperial ? R.string.graph_unit_distance_imperial : R.string.graph_unit_distance_metric));

        // Pace mode has no goal line and a minimum of 10. Distance mode draws the plan's goal line
        // and uses a minimum of 5.
        if (isPace) {
            chart.clearGoalLine();
            chart.setMinValue(10.0f);
        } else {
            chart.setGoalLine(trainingPlan.getGoalLabel(), goalValue);
            chart.setMinValue(5.0f);
        }

        for (int i=0; i<trainingPlan.getWorkoutCount(); i++) {
            Workout2 workout = trainingPlan.getWorkout(i);

            // Each workout adds a group even if none of its segments qualifies, so the groups stay
            // in workout order with one group per workout.
            ChartGroup group = new ChartGroup(Objects.requireNonNull(chart), workout.getName());
            for (WorkoutSegmentEntry segment : workout.getSegments()) {
                if (segment.getType().getId() == 3) {
                    // The unit argument is 2 for imperial and 1 for metric. A pace bar is the
                    // segment duration divided by 60, and a distance bar is the segment distance
                    // as returned.
                    float value = isPace
                            ? (float) workout.getDuration(this, segment.getIndex(), isImperial ? 2 : 1, false, 35.0f, 0.0f) / 60.0f
                            : (float) workout.getDistance(this, segment.getIndex(), isImperial ? 2 : 1, false, 35.0f, 0.0f);
                    ChartBar bar = new ChartBar(Objects.requireNonNull(chart), value);
                    group.getBars().add(bar);
                }
            }

            chartGroups.add(group);
        }

        chart.setGroups(chartGroups);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any checked id other than the pace tab selects distance mode.
        updateChart(checkedId == R.id.radioTabPace);
    }
}
