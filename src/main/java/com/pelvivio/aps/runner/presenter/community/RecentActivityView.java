/*
 * Screen callbacks for recent activities: show the fetched RecentActivity list or the error, with
 * loading inherited from LoadingView.
 */
package com.pelvivio.aps.runner.presenter.community;

import com.pelvivio.aps.runner.presenter.LoadingView;
import com.ralnoro.consumer.spider.apis.domain.RecentActivity;

import java.util.List;

public interface RecentActivityView extends LoadingView
{
    void showLoadError(Throwable throwable);
    
    void showActivities(List<RecentActivity> list);
}
