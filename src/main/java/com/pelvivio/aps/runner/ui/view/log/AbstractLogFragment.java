/*
 * Abstract base for log-screen fragments, each of which must supply the WorkoutHistoryPresenter
 * behind its data.
 */
package com.pelvivio.aps.runner.ui.view.log;

import com.pelvivio.aps.runner.presenter.WorkoutHistoryPresenter;
import com.pelvivio.aps.runner.ui.view.base.BaseFragment;

public abstract class AbstractLogFragment extends BaseFragment  {
    public abstract WorkoutHistoryPresenter getPresenter();
}
