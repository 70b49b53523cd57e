/*
 * Shows the log summary. On each resume and each data-change event it asks the host activity's
 * LogPresenter for a Summary. It copies the summary's distance, time, calories and workout counts
 * into text views and a progress bar, all looked up once when the view is created.
 */
package com.pelvivio.aps.runner.ui.view.log.statistic;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.presenter.LogPresenter;
import com.pelvivio.aps.runner.ui.widget.log.LogProgressBar;

import java.util.Locale;

/**
 * Presenting the overview info
 */
public class OverviewFragment extends AbsStatisticFragment {
    private static final String TAG = OverviewFragment.class.getSimpleName();

    private TextView totalDistanceView;
    private TextView totalTimeView;
    private TextView totalDistanceUnitView;
    private TextView caloriesView;
    private TextView caloriesUnitView;
    private TextView progressView;
    private LogProgressBar progressBar;

    static OverviewFragment newInstance() {
        return new OverviewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_logs_statistic_overview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        totalDistanceView = (TextView) view.findViewById(R.id.tv_total_distance);
        totalDistanceUnitView = (TextView) view.findViewById(R.id.tv_total_distance_unit);
        totalTimeView = (TextView) view.findViewById(R.id.tv_total_time);
        caloriesView = (TextView) view.findViewById(R.id.tv_calories);
        caloriesUnitView = (TextView) view.findViewById(R.id.tv_calories_unit);
        progressView = (TextView) view.findViewById(R.id.tv_progress);

        progressBar = (LogProgressBar) view.findViewById(R.id.lp_logs);
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadData();
    }

    private void showOverview(LogPresenter.Summary overview) {
        totalDistanceView.setText(overview.getTotalDistance());
        totalTimeView.setText(overview.getTotalTime());
        totalDistanceUnitView.setText(overview.getTotalDistanceUnit());

        caloriesView.setText(overview.getCalories());
        caloriesUnitView.setText("cal"); // TODO translation
        // Locale.US keeps the digits ASCII, and both counts must be integer types for %d; for
        // example, 4 and 27 give "4/27 workouts completed".
        progressView.setText(String.format(Locale.US,
                "%d/%d workouts completed", overview.getCompletedWorkouts(), overview.getTotalWorkouts()));
        // The bar receives the same two counts as the text, so the two displays agree.
        progressBar.setProgress(overview.getCompletedWorkouts(), overview.getTotalWorkouts());
    }

    @Override
    void reloadData() {
        // Skips the update while detached, because getPresenter returns null then; the presenter
        // is fetched a second time for the call itself.
        if (getPresenter() != null) {
            Log.d(TAG, "onResume reload logs overview");
            showOverview(getPresenter().getSummary(getContext()));
        }
    }
}
