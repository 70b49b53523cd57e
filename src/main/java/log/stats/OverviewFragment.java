/*
 * Overview tab that shows total distance, time, calories and plan progress. The values come from a
 * summary built by the parent fragment's presenter. Views are looked up in onViewCreated. refresh,
 * called on every resume and on reloads from the base class, builds a summary and binds it. It
 * does nothing when no presenter can be reached.
 */
package log.stats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.presenter.WorkoutHistoryPresenter;
import com.pelvivio.aps.runner.ui.widget.log.LogProgressBar;
import com.pelvivio.aps.runner.utils.DistanceUnit;

import java.util.Locale;

public class OverviewFragment extends LogTabFactory {

	private static final String TAG = OverviewFragment.class.getSimpleName();

	private TextView distanceView;
	private TextView distanceUnitView;
	private TextView totalTimeView;
	private TextView caloriesView;
	private TextView caloriesUnitView;
	private TextView zeroStartView;
	private LogProgressBar progressBar;
	private TextView progressLabel;

	static OverviewFragment newInstance() {
		return new OverviewFragment();
	}

	private void bindSummary(WorkoutHistoryPresenter.WorkoutSummary summary) {
		distanceView.setText(summary.getDistance());
		totalTimeView.setText(summary.getTime());
		distanceUnitView.setText(summary.getUnit());
		caloriesView.setText(summary.getCalories());
		// The calories unit is a fixed literal, unlike the distance unit, which comes from the
		// summary.
		caloriesUnitView.setText("cal");

		// Locale.US keeps the digits in a fixed format. For example, 4 done out of 27 reads "4/27
		// workouts completed", with the week count as the total.
		progressLabel.setText(String.format(Locale.US, "%d/%d workouts completed", summary.getWorkoutCount(), summary.getWeekCount()));
		// The progress bar receives the same done and total pair as the label.
		progressBar.setProgress(summary.getWorkoutCount(), summary.getWeekCount());

		// The zero-start label follows the unit preference read here, not the unit in the summary.
		boolean isImperial = DistanceUnit.fromPreferences(getContext()) == DistanceUnit.imperial;

		if (isImperial) {
			// Imperial shows "0m", and the metric branch below shows "0k".
			zeroStartView.setText(String.format("0%s", "m"));
		} else {
			zeroStartView.setText(String.format("0%s", "k"));
		}
	}

	@Override
	void refresh() {
		// getPresenter returns null when the parent is not a LogStatisticsFragment, and then
		// nothing is bound.
		if (getPresenter() != null) {
			bindSummary(getPresenter().buildSummary(getContext()));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_logs_statistic_overview, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// A summary is rebuilt on every resume, as well as on any pending reload handled by the
		// base class.
		refresh();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// bindSummary writes to all of these views, so they must be looked up before any refresh.
		// The lifecycle runs onResume after onViewCreated.
		distanceView = view.findViewById(R.id.tv_total_distance);
		distanceUnitView = view.findViewById(R.id.tv_total_distance_unit);
		totalTimeView = view.findViewById(R.id.tv_total_time);
		caloriesView = view.findViewById(R.id.tv_calories);
		caloriesUnitView = view.findViewById(R.id.tv_calories_unit);
		zeroStartView = view.findViewById(R.id.tv_zero_start);
		progressLabel = view.findViewById(R.id.tv_progress);
		progressBar = view.findViewById(R.id.lp_logs);
	}
}
