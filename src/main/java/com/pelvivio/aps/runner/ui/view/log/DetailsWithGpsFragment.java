/*
 * Second pager page for GPS runs. It splits the run into a run part and a walk part and shows a
 * distance and a pace (mm:ss) for each. refreshDetails sums the split stats, takes total distance
 * and total time from the summary, divides both parts, and converts to km or miles. onViewCreated
 * binds the views and then calls onViewBound, which triggers the first refresh.
 */
package com.pelvivio.aps.runner.ui.view.log;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.utils.DistanceUnit;

import workout.Exercise;
import workout.RunSummary;
import workout.SplitStats;

import java.util.Map;

public class DetailsWithGpsFragment extends LogInfoSubFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.item_log_run_info_details_gps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All eight views are bound before onViewBound, because refreshDetails writes to each of
        // them.
        walkingDistanceUnit = (TextView) view.findViewById(R.id
                .text_view_walking_distance_unit);
        runDistanceUnit = (TextView) view.findViewById(R.id.text_view_run_distance_unit);
        walkingPaceUnit = (TextView) view.findViewById(R.id.text_view_walking_pace_unit);
        runPaceUnit = (TextView) view.findViewById(R.id.text_view_run_pace_unit);
        walkingDistance = (TextView) view.findViewById(R.id.text_view_walking_distance);
        runDistance = (TextView) view.findViewById(R.id.text_view_run_distance);
        walkingPace = (TextView) view.findViewById(R.id.text_view_walking_pace);
        runPace = (TextView) view.findViewById(R.id.text_view_run_pace);
        onViewBound();
    }

    TextView walkingDistanceUnit;
    TextView runDistanceUnit;
    TextView walkingPaceUnit;
    TextView runPaceUnit;
    TextView walkingDistance;
    TextView runDistance;
    TextView walkingPace;
    TextView runPace;


    @Override
    protected void refreshDetails() {
        // Returns early until views are bound and the parent fragment has a run.
        if (!viewReady || getRun() == null)
            return;
        RunSummary summary = getRun().getSummary();

        double totalRunDistance = 0;
        double totalRunTime = 0;
        double totalWalkDistance = 0;

        // For splits whose key counts as running, non-negative run and walk values go into
        // totalRunDistance and totalWalkDistance. The walk value of every split goes into
        // totalRunTime.
        for (Map.Entry<Integer, SplitStats> entry : summary.getSplits().entrySet()) {
            double splitWalkDistance;
            double splitWalkTime;
            double splitRunDistance;
            double splitRunTime;
            if (Exercise.isRunning(entry.getKey())) {
                splitRunDistance = entry.getValue().getRunDistance() > 0 ? entry.getValue().getRunDistance() : 0;
                splitWalkDistance = entry.getValue().getWalkDistance() > 0 ? entry.getValue().getWalkDistance() : 0;
                totalRunDistance += splitRunDistance;
                totalWalkDistance += splitWalkDistance;
            }

            splitWalkDistance = entry.getValue().getWalkDistance() > 0 ? entry.getValue().getWalkDistance() : 0;
            totalRunTime += splitWalkDistance;
        }
        boolean imperial = DistanceUnit.current() == DistanceUnit.imperial;

        if (imperial) {
            walkingDistanceUnit.setText(R.string.util_miles);
            runDistanceUnit.setText(R.string.util_miles);
            walkingPaceUnit.setText(R.string.util_pace_imperial);
            runPaceUnit.setText(R.string.util_pace_imperial);
        } else {
            walkingDistanceUnit.setText(R.string.util_km);
            runDistanceUnit.setText(R.string.util_km);
            walkingPaceUnit.setText(R.string.util_pace_metric);
            runPaceUnit.setText(R.string.util_pace_metric);
        }

        // If the walk values of all splits sum to 0, every field shows zeros.
        if (totalRunTime == 0) {
            walkingDistance.setText("0.00");
            runDistance.setText("0.00");
            walkingPace.setText("00:00");
            runPace.setText("00:00");
        } else {
            double totalDistance = summary.getTotalDistance();
            // Run distance is capped at the summary's total distance, and totalRunTime is replaced
            // by the summary's total time.
            totalRunDistance = totalRunDistance > totalDistance ? totalDistance : totalRunDistance;
            totalRunTime = summary.getTotalTime();
            totalWalkDistance = totalWalkDistance > totalRunTime ? totalRunTime : totalWalkDistance;

            // Example: total distance 3000, capped run distance 2000, total time 1,200,000 and
            // totalWalkDistance 600,000. This gives a walk distance of 1000 and 600 seconds each
            // for run and walk.
            double totalWalkTime = totalDistance - totalRunDistance;
            // Both time values are divided by 1000, turning the millisecond total into seconds.
            double totalRunTimeInMin = totalWalkDistance / 1000;
            double totalWalkTimeInMin = (totalRunTime - totalWalkDistance) / 1000;

            double runDistanceInUnit;
            double walkDistanceInUnit;
            double runPaceInSecond;
            double walkPaceInSecond;

            if (imperial) {
                // 1609.344 metres per mile. In the example, 2000 m is 1.2427 mi and 600 s / 1.2427
                // gives 482.8 s per mile, shown as "08:02".
                runDistanceInUnit = totalRunDistance / 1609.344;
                walkDistanceInUnit = totalWalkTime / 1609.344;
                if (runDistanceInUnit > 0) {
                    runPaceInSecond = totalRunTimeInMin / runDistanceInUnit;
                } else {
                    runPaceInSecond = 0.0;
                }
                if (walkDistanceInUnit > 0) {
                    walkPaceInSecond = totalWalkTimeInMin / walkDistanceInUnit;
                } else {
                    walkPaceInSecond = 0.0;
                }
            } else {
                // Metric example: 2.0 km run and 1.0 km walk, giving paces of 300 s/km ("05:00")
                // and 600 s/km ("10:00").
                runDistanceInUnit = totalRunDistance / 1000.0;
                walkDistanceInUnit = totalWalkTime / 1000.0;
                if (runDistanceInUnit > 0)
                    runPaceInSecond = totalRunTimeInMin / runDistanceInUnit;
                else
                    runPaceInSecond = 0.0;
                if (walkDistanceInUnit > 0)
                    walkPaceInSecond = totalWalkTimeInMin / walkDistanceInUnit;
                else
                    walkPaceInSecond = 0.0;
            }

            runDistance.setText(String.format("%.2f", runDistanceInUnit));
            walkingDistance.setText(String.format("%.2f", walkDistanceInUnit));
            // Run pace shows "00:00" when it is 60000 s or more, or when the run distance is under
            // 0.005 units and would print as "0.00".
            if (runPaceInSecond >= 60000.0 || runDistanceInUnit < 0.005) {
                runPace.setText("00:00");
            } else {
                int minute = (int) (runPaceInSecond / 60f);
                int second = (int) (runPaceInSecond % 60f);
                runPace.setText(String.format("%02d:%02d", minute, second));
            }
            // Walk pace shows "00:00" when the pace value itself is 60000 s or more, or under
            // 0.005.
            if (walkPaceInSecond >= 60000.0 || walkPaceInSecond < 0.005) {
                walkingPace.setText("00:00");
            } else {
                int minute = (int) (walkPaceInSecond / 60f);
                int second = (int) (walkPaceInSecond % 60f);
                walkingPace.setText(String.format("%02d:%02d", minute, second));
            }
        }
    }
}
