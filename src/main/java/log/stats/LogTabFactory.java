/*
 * Base for the statistics tabs. create maps pager positions 0, 1 and 2 to the overview, distance
 * and pace tabs, and returns null for any other position. Each tab hears of data changes in two
 * ways. Reload events come from the event bus, registered from onCreate to onDestroy. Observer
 * updates come from the application object, registered from onViewCreated to onDestroyView. A
 * reload that arrives while the tab is not resumed is held and replayed in onResume, while such an
 * observer update is dropped; subclasses supply refresh.
 */
package log.stats;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.eventbus.EventBusHolder;
import com.pelvivio.aps.runner.eventbus.ReloadRequestedEvent;
import com.pelvivio.aps.runner.presenter.WorkoutHistoryPresenter;
import com.pelvivio.aps.runner.ui.view.log.LogStatisticsFragment;

import java.util.Observable;
import java.util.Observer;

public abstract class LogTabFactory extends Fragment implements Observer {

	public static LogTabFactory create(int position) {
		switch (position) {
			case 0:
				return OverviewFragment.newInstance();
			case 1:
				return DistanceChartFragment.newInstance();
			case 2:
				return PaceChartFragment.newInstance();
			default:
				return null;
		}
	}

	/**
	 * Set when a reload event arrives while not resumed, and cleared once onResume has replayed
	 * it.
	 */
	private boolean pendingRefresh;


	WorkoutHistoryPresenter getPresenter() {
		// The presenter is reached only through a LogStatisticsFragment parent. Otherwise this
		// returns null, which callers must check.
		if (getParentFragment() != null && getParentFragment() instanceof LogStatisticsFragment)
			return ((LogStatisticsFragment)getParentFragment()).getParentPresenter();

		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// isEventBusEnabled must answer the same way in onDestroy so that unregistering matches
		// registering.
		if (isEventBusEnabled()) EventBusHolder.register(this);
	}

	@Override
	public void onDestroy() {
		if (isEventBusEnabled()) EventBusHolder.unregister(this);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removing the observer with the view stops updates from reaching a tab whose views are
		// gone.
		RunnerAndroidApplication.getInstance().removeObserver(this);
	};

	@SuppressWarnings("unused")
	public void onEvent(ReloadRequestedEvent event) {

		if (event != null) {
			// Refreshes at once only while resumed; otherwise the refresh is deferred to the next
			// onResume.
			if (isResumed()) {
				refresh();
			} else {
				pendingRefresh = true;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (pendingRefresh) {
			refresh();
			pendingRefresh = false;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		RunnerAndroidApplication.getInstance().addObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Unlike reload events, observer updates received while not resumed are ignored, not
		// deferred.
		if (!isResumed()) return;

		// Only the keys settings_trainer, workout and workout_deleted cause a refresh; any other
		// key is ignored.
		if (data.equals("settings_trainer")) {
			refresh();
		} else if (data.equals("workout")) {
			refresh();
		} else if (data.equals("workout_deleted")) {
			refresh();
		}
	}

	abstract void refresh();

	/**
	 * Subclasses can override this to skip event bus registration; the base answer is true.
	 */
	protected boolean isEventBusEnabled() {
		return true;
	}
}
