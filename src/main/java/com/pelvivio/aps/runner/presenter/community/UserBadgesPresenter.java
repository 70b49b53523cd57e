/*
 * Fetches a badge summary through UserSummaryApi and passes it, or the error, to the attached
 * UserBadgesView, clearing loading in both cases.
 */
package com.pelvivio.aps.runner.presenter.community;

import com.pelvivio.aps.runner.presenter.BasePresenter;

import api.UserSummaryApi;
import io.reactivex.schedulers.Schedulers;
import mainthread.MainThreadScheduler;

public class UserBadgesPresenter extends BasePresenter<UserBadgesView> implements UserBadgesPresenterContract
{
    @Override
    public void loadBadges() {
        if (this.view == null) {
            return;
        }
        ((UserBadgesView)this.view).setLoading(true);
        // Requests user id 0, the same id that ProfileBadgesPresenter treats as the user's own
        // profile.
        this.disposable = new UserSummaryApi().getSummaryWithBadges(0L).subscribeOn(Schedulers.io()).observeOn(MainThreadScheduler.get()).subscribe(userSummaryWithBadges -> {
            // The callbacks skip the view if it detached during the request.
            if (this.view != null) {
                ((UserBadgesView)this.view).setLoading(false);
                ((UserBadgesView)this.view).showSummary(userSummaryWithBadges);
            }
        }, (Throwable t) -> {
            if (this.view != null) {
                ((UserBadgesView)this.view).setLoading(false);
                ((UserBadgesView)this.view).showLoadError(t);
            }
        });
    }
}
