package com.pelvivio.aps.runner.presenter.community;

import com.pelvivio.aps.runner.presenter.BasePresenter;

import repository.CommunityRepository;

/**
 * Fetches recent activities and passes the list, or the error, to the view.
 */
public class RecentActivityPresenter extends BasePresenter<RecentActivityView> implements RecentActivityPresenterContract
{
    @Override
    public void loadRecentActivities() {
        if (this.view != null) {
            ((RecentActivityView)this.view).setLoading(true);
            // Subscription kept so BasePresenter can hold it; the results arrive on the q4.a.a()
            // scheduler.
            this.subscription = new CommunityRepository().getRecentActivities().subscribeOn(w4.a.b()).observeOn(q4.a.a()).subscribe(list -> {
                // The view may have detached before the result arrives, so it is checked again.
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
