/*
 * Fetches recent activities through UserSummaryApi and hands the list, or the error, to the
 * attached RecentActivityView, toggling loading around the request. Nothing happens when no view
 * is attached.
 */
package com.pelvivio.aps.runner.presenter.community;

import com.pelvivio.aps.runner.presenter.BasePresenter;

import api.UserSummaryApi;
import io.reactivex.schedulers.Schedulers;
import mainthread.MainThreadScheduler;

public class RecentActivityPresenter extends BasePresenter<RecentActivityView> implements RecentActivityPresenterContract
{
    @Override
    public void loadRecentActivities() {
        if (this.view != null) {
            ((RecentActivityView)this.view).setLoading(true);
            // Subscription kept so BasePresenter can hold it; the results arrive on the main
            // scheduler.
            this.disposable = new UserSummaryApi().getRecentActivities().subscribeOn(Schedulers.io()).observeOn(MainThreadScheduler.get()).subscribe(list -> {
                // Both callbacks clear loading before they report, and they skip the view if it
                // detached while the request ran.
                if (this.view != null) {
                    ((RecentActivityView)this.view).setLoading(false);
                    ((RecentActivityView)this.view).showActivities(list);
                }
            }, (Throwable t) -> {
                if (this.view != null) {
                    ((RecentActivityView)this.view).setLoading(false);
                    ((RecentActivityView)this.view).showLoadError(t);
                }
            });
        }
    }
}
