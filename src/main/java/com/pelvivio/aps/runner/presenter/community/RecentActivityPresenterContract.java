/*
 * Presenter contract with a single action: loading recent activities.
 */
package com.pelvivio.aps.runner.presenter.community;

import com.pelvivio.aps.runner.presenter.Presenter;

public interface RecentActivityPresenterContract extends Presenter<RecentActivityView>
{
    void loadRecentActivities();
}
