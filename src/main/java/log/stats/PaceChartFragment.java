/*
 * Chart tab that plots one value per week of the default training plan: the pace of that week's
 * latest completed session, divided by 60. Weeks with no completed session plot 0. Values fill a
 * grid of three weeks per row, and the unit label follows the imperial or metric preference.
 * refresh rebuilds the grid on resume and on reloads routed by LogTabFactory, after onViewCreated
 * has bound the chart.
 */
package log.stats;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.ui.widget.log.RunnerChart;
import com.pelvivio.aps.runner.utils.DistanceUnit;

import app.data.TrainingPlan;
import app.data.Workout;

public class PaceChartFragment extends LogTabFactory {

	private RunnerChart chart;

	static PaceChartFragment newInstance() {
		return new PaceChartFragment();
	}

	private void updateChart() {
		final boolean isImperial = DistanceUnit.fromPreferences(getContext()) == DistanceUnit.imperial;
		final float[][] values;

		TrainingPlan trainingPlan = RunnerAndroidApplication.getInstance().getDefaultTrainingPlan();
		// Rows are weekCount divided by 3 with integer division, for example 12 weeks gives 4
		// rows.
		values = new float[trainingPlan.getWeekCount() / 3][3];

		int yIndex = 0;

		for (int i = 0; i < trainingPlan.getWeekCount(); i++) {
			Workout workout = trainingPlan.getWeek(i);
			boolean hasRecord = workout.getCompletedSessionCount() > 0;
			float record = 0;
			int x = i % 3;

			if (hasRecord) {
				int sessionIndex = workout.getCompletedSessionCount() - 1;
				// The pace is divided by 60, so a pace of 360 is plotted as 6. The unit code is 2
				// for imperial and 1 otherwise.
				record = (float) workout.getSession(sessionIndex).getPace(getContext(), (isImperial ? 2 : 1), false, 35f, 0f) / 60f;
			}

			values[yIndex][x] = record;

			// After every third week the row advances, so week 3 starts row 1 at column 0.
			if ((i + 1) % 3 == 0) {
				yIndex++;
			}
		}

		String unitName = getString(isImperial ? R.string.runchart_unit_pace_imperial : R.string.runchart_unit_pace_metric);

		// Unlike the distance chart, no key value or key label is passed.
		chart.setData(unitName, values);
	}

	@Override
	void refresh() {
		updateChart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_logs_statistic_pace, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		refresh();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		chart = view.findViewById(R.id.active_runner_chart);
	}
}
