/*
 * First pager page for GPS runs, showing total distance in the current unit, total time as mm:ss,
 * and calories. Views are bound in onViewCreated, then onViewBound triggers refreshDetails. A tap
 * on the distance area is forwarded to the parent's summary callback.
 */
package com.pelvivio.aps.runner.ui.view.log;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.utils.DistanceUnit;

import workout.RunSummary;
import workout.WorkoutRun;

public class SummaryWithGpsFragment extends LogInfoSubFragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.item_log_run_info_summary_gps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        distanceContainer = view.findViewById(R.id.viewTotalDistance);
        totalDistance = (TextView) view.findViewById(R.id.textViewTotalDistance);
        distanceUnit = (TextView) view.findViewById(R.id.textViewTotalDistanceUnit);
        totalTime = (TextView) view.findViewById(R.id.textViewTotalTime);
        calories = (TextView) view.findViewById(R.id.textViewCalories);
        onViewBound();
    }

    private View distanceContainer;
    private TextView totalDistance;
    private TextView distanceUnit;
    private TextView totalTime;
    private TextView calories;

    @Override
    protected void refreshDetails() {
        if (!viewReady || getRun() == null)
            return;
        WorkoutRun run = getRun();
        RunSummary summary = run.getSummary();
        // The callback is looked up at click time, so a tap does nothing while the parent has no
        // callback.
        distanceContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSummaryCallback() != null)
                    getSummaryCallback().onDistanceClicked();
            }
        });

        boolean isImperial = DistanceUnit.current() == DistanceUnit.imperial;
        if (isImperial) {
            distanceUnit.setText(R.string.util_miles);
        } else {
            distanceUnit.setText(R.string.util_km);
        }

        double distance = run.getDistance(getActivity(), isImperial ? 2 : 1, true);
        int totalMillisecond = summary.getTotalTime();

        // font scale
        if (distance >= 10) {
            totalDistance.setTextSize(0,
                    getActivity().getResources().getDimension(R.dimen
                            .log_complete_key_text_big));
        } else {
            totalDistance.setTextSize(0,
                    getActivity().getResources().getDimension(R.dimen
                            .log_complete_key_text_large));
        }
        totalDistance.setText(String.format("%.2f", distance));

        // Example: 1,845,000 ms is 1845 s, which is 30 min and 45 s, shown as "30:45". Minutes are
        // not wrapped into hours, so 75 minutes shows as "75:00".
        int durationSeconds = totalMillisecond / 1000;
        int durationMinutes = durationSeconds / 60;
        totalTime.setText(String.format("%02d:%02d", durationMinutes, durationSeconds -
                durationMinutes * 60));

        // burned calories
        if (summary.getCalories() >= 0)
            calories.setText(String.valueOf(summary.getCalories()));
        else
            calories.setText("--");
    }
}
