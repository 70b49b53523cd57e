/*
 * Sends follow and unfollow requests for a user id through UserSummaryApi and reports the outcome
 * to the attached FollowView. Each call shows loading, subscribes on the io scheduler, delivers on
 * the main thread and keeps the subscription in the inherited disposable field. Both the success
 * and the error path clear loading before they report, and the error path also passes the
 * throwable to onError.
 */
package com.pelvivio.aps.runner.presenter.community;

import com.pelvivio.aps.runner.presenter.BasePresenter;

import api.UserSummaryApi;
import io.reactivex.schedulers.Schedulers;
import mainthread.MainThreadScheduler;

public class FollowPresenter extends BasePresenter<FollowView> implements FollowPresenterContract
{
    @Override
    public void unfollow(final long n) {
        if (this.view == null) {
            return;
        }
        if (n <= 0L) {
            this.view.onUnfollowResult(false);
        }
        this.view.showLoading();
        ((FollowView)this.view).setLoading(true);
        this.disposable = new UserSummaryApi().unfollow(n).subscribeOn(Schedulers.io()).observeOn(MainThreadScheduler.get()).subscribe(b -> {
            // The view may detach while the request runs, so each callback checks it again before
            // using it.
            if (this.view != null) {
                ((FollowView)this.view).setLoading(false);
                ((FollowView)this.view).onUnfollowResult((boolean)b);
            }
        }, (Throwable t) -> {
            // A failure is reported first as a false unfollow result and then as the raw error.
            if (this.view != null) {
                ((FollowView)this.view).setLoading(false);
                ((FollowView)this.view).onUnfollowResult(false);
                ((FollowView)this.view).onError(t);
            }
        });
    }
    
    @Override
    public void follow(final long n) {
        if (n <= 0L) {
            this.view.onUnfollowResult(false);
        }
        this.view.showLoading();
        ((FollowView)this.view).setLoading(true);
        this.disposable = new UserSummaryApi().follow(n).subscribeOn(Schedulers.io()).observeOn(MainThreadScheduler.get()).subscribe(b -> {
            if (this.view != null) {
                ((FollowView)this.view).setLoading(false);
                ((FollowView)this.view).onFollowResult((boolean)b);
            }
        }, (Throwable t) -> {
            if (this.view != null) {
                ((FollowView)this.view).setLoading(false);
                ((FollowView)this.view).onFollowResult(false);
                ((FollowView)this.view).onError(t);
            }
        });
    }
}
