/*
 * Base for the run pager pages: subclasses call onViewBound after binding views, which marks them
 * ready and refreshes, and onDestroyView clears readiness.
 */
package com.pelvivio.aps.runner.ui.view.log;

import android.support.v4.app.Fragment;

import workout.WorkoutRun;

public abstract class LogInfoSubFragment extends Fragment {

    protected boolean viewReady = false;


    protected void onViewBound() {
        viewReady = true;
        refreshDetails();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewReady = false;
    }

    protected WorkoutRun getRun() {
        // Returns null unless the parent fragment is a LogDetailsRunDataFragment.
        return getParentFragment() instanceof LogDetailsRunDataFragment ? ((LogDetailsRunDataFragment) getParentFragment()).getRun() : null;
    }

    protected SummaryCallback getSummaryCallback() {
        return getParentFragment() instanceof LogDetailsRunDataFragment ? ((LogDetailsRunDataFragment) getParentFragment()).getSummaryCallback() : null;
    }

    protected abstract void refreshDetails();
}
