/*
 * Chart tab that plots one value per week of the default training plan: the distance of that
 * week's latest completed session. The distance is shown in miles or kilometres according to the
 * preference. Values go into a grid of three weeks per row, passed to the chart with a key
 * distance read from resources. refresh rebuilds everything; it runs on each resume and on reloads
 * routed by LogTabFactory, and needs the chart bound in onViewCreated.
 */
package log.stats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.widget.log.RunnerChart;
import com.pelvivio.aps.runner.utils.DistanceConverter;
import com.pelvivio.aps.runner.utils.DistanceUnit;

import app.data.TrainingPlan;
import app.data.Workout;

public class DistanceChartFragment extends LogTabFactory {

	private RunnerChart chart;

	static DistanceChartFragment newInstance() {
		return new DistanceChartFragment();
	}

	private void updateChart() {
		boolean isImperial = DistanceUnit.fromPreferences(getContext()) == DistanceUnit.imperial;
		final float[][] values;

		TrainingPlan trainingPlan = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan();
		// Rows are weekCount divided by 3 with integer division, for example 9 weeks gives 3 rows
		// of 3 columns.
		values = new float[trainingPlan.getWeekCount() / 3][3];

		int yIndex = 0;

		for (int i = 0; i < trainingPlan.getWeekCount(); i++) {
			Workout workout = trainingPlan.getWeek(i);
			boolean hasRecord = workout.getCompletedSessionCount() > 0;
			// The column is the week's position within its group of three. With the row increment
			// below, weeks 0 to 2 fill row 0 and weeks 3 to 5 fill row 1.
			int x = i % 3;

			float workoutTotalDistance = 0;
			if (hasRecord) {
				// The latest completed session is at index count minus one, so a week with 2
				// completed sessions uses session 1. Weeks with none stay at 0.
				int sessionIndex = workout.getCompletedSessionCount() - 1;
				// The unit code passed is 2 for imperial and 1 otherwise.
				workoutTotalDistance = (float) workout.getSession(sessionIndex).getDistanceInUnit(getContext(), (isImperial ? 2 : 1), false, 35f, 0f);
			}

			values[yIndex][x] = workoutTotalDistance;

			if ((i + 1) % 3 == 0) {
				yIndex++;
			}
		}

		String unitName = getString(isImperial ? R.string.util_mi : R.string.util_km);
		String keyName = getString(R.string.training_plan_key_label);
		// The key number is parsed from a string resource and treated as kilometres. A non-numeric
		// resource would make Float.valueOf throw.
		float dataKey = Float.valueOf(getString(R.string.training_plan_key_number));
		// Kilometres times 1000 give metres, which are converted to the display unit. For example,
		// a resource value of 5 becomes 5000 metres before conversion.
		dataKey = (float) DistanceConverter.fromMeters(isImperial, 1000.0 * dataKey);

		chart.setData(unitName, values, dataKey, keyName);
	}

	@Override
	void refresh() {
		updateChart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_logs_statistic_distance, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// super.onResume may already have refreshed for a pending reload, so the chart can be
		// rebuilt twice in one resume.
		refresh();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// onResume runs after onViewCreated in the fragment lifecycle, so the refresh there sees
		// this chart reference set.
		chart = view.findViewById(R.id.active_runner_chart);
	}
}
