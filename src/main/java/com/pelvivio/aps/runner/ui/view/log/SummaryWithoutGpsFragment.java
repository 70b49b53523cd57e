/*
 * Fills a run summary layout that shows distance, time, pace and calories for a WorkoutRun that
 * has no map data. onCreateView inflates the layout, and onViewCreated looks up its text views and
 * then calls onViewBound. refreshDetails later writes values into those views from getRun() and
 * its RunSummary, picking miles or kilometres from DistanceUnit.current(). Clicks on the distance
 * block go to the summary callback when one is set.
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

public class SummaryWithoutGpsFragment extends LogInfoSubFragment {

    private TextView totalDistanceView;
    private TextView totalDistanceUnitView;
    private TextView totalPaceView;
    private TextView totalPaceUnitView;
    private View layoutTotalDistance;
    private TextView totalTimeView;

    // Total calories
    private TextView caloriesView;

    public SummaryWithoutGpsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_log_run_info_summary_no_gps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutTotalDistance = view.findViewById(R.id.layout_total_distance);
        totalDistanceUnitView = (TextView) view.findViewById(R.id.text_view_total_distance_unit);
        totalDistanceView = (TextView) view.findViewById(R.id.text_view_total_distance);

        totalTimeView = (TextView) view.findViewById(R.id.text_view_total_time);

        totalPaceUnitView = (TextView) view.findViewById(R.id.text_view_total_pace_unit);
        totalPaceView = (TextView) view.findViewById(R.id.text_view_total_pace);

        caloriesView = (TextView) view.findViewById(R.id.text_view_calories);

        // Called only after every view field above has been assigned, so anything it starts can
        // already use them.
        onViewBound();
    }

    @Override
    protected void refreshDetails() {
        // The view fields are only set in onViewCreated, so a refresh before the view exists, or
        // with no run, does nothing.
        if (!viewReady) {
            return;
        }

        if (getRun() == null) {
            return;
        }

        WorkoutRun run = getRun();
        RunSummary summary = run.getSummary();

        // A new listener replaces the old one on each refresh, and it reads getSummaryCallback()
        // at click time, so a callback set after this refresh is still reached.
        layoutTotalDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSummaryCallback() != null) {
                    getSummaryCallback().onTotalDistanceClick();
                }
            }
        });

        boolean isImperial = DistanceUnit.current() == DistanceUnit.imperial;
        if (isImperial) {
            totalDistanceUnitView.setText(R.string.util_miles);
            totalPaceUnitView.setText(R.string.util_pace_imperial);
        } else {
            totalDistanceUnitView.setText(R.string.util_km);
            totalPaceUnitView.setText(R.string.util_pace_metric);
        }

        double distance = run.getDistance(getActivity(), isImperial ? 2 : 1, true); // Track distance
        long time = summary.getElapsedTime(); // Use elapsed time
        totalDistanceView.setText(String.format("%.2f", distance));
        // Elapsed time is in milliseconds; minutes are not wrapped into hours, so 3,725,000 ms
        // becomes 3725 s and shows as "62:05".
        time /= 1000;
        totalTimeView.setText(String.format("%02d:%02d", time / 60, time % 60));
        // Calculate and convert to pace string
        double pace = run.getPace(getActivity(), isImperial ? 2 : 1, false);
        // Pace is shown as minutes and seconds, e.g. 372.4 gives "06:12". A distance of 0.005 is
        // the smallest that the "%.2f" format above rounds up to 0.01, so a run shown as 0.00 also
        // shows pace 00:00, as does a pace of 60,000 or more.
        if (pace < 60 * 1000 && distance >= 0.005) {
            totalPaceView.setText(String.format("%02d:%02d", (int) (pace / 60), (int) (pace % 60)));
        } else {
            totalPaceView.setText("00:00");
        }

        // Show total calories from log info
        if (summary.getCalories() >= 0) {
            caloriesView.setText(String.valueOf(summary.getCalories()));
        } else {
            caloriesView.setText("--");
        }
    }

}
