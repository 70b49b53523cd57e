/*
 * Base for the three workout-log statistic tabs. A factory maps a tab position to a concrete
 * fragment, and each fragment listens on the event bus for DataChangedEvent. An event reloads data
 * at once while the fragment is resumed; otherwise it sets a flag that the next onResume consumes,
 * so a hidden tab refreshes when it is shown again. Subclasses supply reloadData and may opt out
 * of the bus.
 */
package com.pelvivio.aps.runner.ui.view.log.statistic;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelvivio.aps.runner.eventbus.DataChangedEvent;
import com.pelvivio.aps.runner.eventbus.EventBusRegistrar;
import com.pelvivio.aps.runner.presenter.LogPresenter;
import com.pelvivio.aps.runner.ui.view.log.TabWorkoutLogActivity;

/**
 * Base class for tab fragments
 * contains one for each workout log tab
 */
public abstract class AbsStatisticFragment extends Fragment {
    /**
     * Set by an event that arrives while the fragment is not resumed, and cleared in onResume
     * after the reload runs.
     */
    private boolean pendingReload;

    /**
     * Positions 0, 1 and 2 give the overview, distance and pace tabs; any other position returns
     * null.
     */
    public static AbsStatisticFragment createFragment(int position) {
        AbsStatisticFragment fragment = null;
        switch (position) {
            case 0:
                fragment = OverviewFragment.newInstance();
                break;
            case 1:
                fragment = DistanceFragment.newInstance();
                break;
            case 2:
                fragment = PaceFragment.newInstance();
                break;
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the unregister call in onDestroy, and both ask useEventBus, so an override
        // must give the same answer for the fragment's whole life.
        if (useEventBus()) {
            EventBusRegistrar.register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingReload) {
            reloadData();
            pendingReload = false;
        }
    }

    @Override
    public void onDestroy() {
        if (useEventBus()) {
            EventBusRegistrar.unregister(this);
        }

        super.onDestroy();
    }

    /**
     * Child classes can override this method to specify whether they need to use the EventBus.
     * Default returns true.
     */
    protected boolean useEventBus() {
        return true;
    }

    /**
     * Returns null once detached; otherwise the host must be a TabWorkoutLogActivity, or the cast
     * throws.
     */
    LogPresenter getPresenter() {
        if (getActivity() != null) {
            return ((TabWorkoutLogActivity) getActivity()).showUpdatePrompt();
        } else {
            return null;
        }
    }

    public void onEvent(DataChangedEvent event) {
        if (event != null) {
            if (isResumed()){
                reloadData();
            } else {
                pendingReload = true;
            }
        }
    }

    abstract void reloadData();
}
