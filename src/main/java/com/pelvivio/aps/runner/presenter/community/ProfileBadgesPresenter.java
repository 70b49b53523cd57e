/*
 * Decides whether a profile screen shows its content directly or fetches a badge summary. The
 * constructor finds the signed-in user's id through UserSession. loadProfileBadges shows content
 * with the button enabled when following is enabled or the profile is the user's own. Otherwise it
 * resets the badges and calls loadBadges, which fetches the summary for userId off the main
 * thread.
 */
package com.pelvivio.aps.runner.presenter.community;

import com.pelvivio.aps.runner.config.UserSession;
import com.pelvivio.aps.runner.model.data.MobileUser;
import com.pelvivio.aps.runner.presenter.BasePresenter;

import api.UserSummaryApi;
import io.reactivex.schedulers.Schedulers;
import mainthread.MainThreadScheduler;

public class ProfileBadgesPresenter extends BasePresenter<ProfileBadgesView> implements ProfileBadgesPresenterContract
{
    private long userId;
    private boolean followEnabled;
    private long currentUserId;
    
    public ProfileBadgesPresenter(final long userId, final boolean followEnabled) {
        super();
        // followEnabled is true only when it is requested and userId is positive. currentUserId
        // stays -1 when no session or current user is loaded.
        this.currentUserId = -1L;
        this.userId = userId;
        this.followEnabled = followEnabled;
        this.followEnabled = (followEnabled && userId > 0L);
        final UserSession load = UserSession.load();
        if (load != null) {
            final MobileUser currentUser = load.getCurrentUser();
            if (currentUser != null) {
                this.currentUserId = currentUser.getUserId();
            }
        }
    }
    
    /**
     * userId 0 always counts as the signed-in user's own profile, as does a userId equal to
     * currentUserId.
     */
    private boolean isOwnProfile() {
        return this.userId == 0L || this.userId == this.currentUserId;
    }
    
    @Override
    public void loadProfileBadges() {
        if (this.view == null) {
            return;
        }
        if (this.followEnabled || this.isOwnProfile()) {
            this.view.setButtonEnabled(true);
            this.view.showContent();
        }
        else {
            this.view.resetBadges();
            this.loadBadges();
        }
    }
    
    public void loadBadges() {
        if (this.view == null) {
            return;
        }
        ((ProfileBadgesView)this.view).setLoading(true);
        this.disposable = new UserSummaryApi().getSummaryWithBadges(this.userId).subscribeOn(Schedulers.io()).observeOn(MainThreadScheduler.get()).subscribe(userSummaryWithBadges -> {
            if (this.view != null) {
                ((ProfileBadgesView)this.view).setLoading(false);
                ((ProfileBadgesView)this.view).showSummary(userSummaryWithBadges);
            }
        }, (Throwable t) -> {
            if (this.view != null) {
                ((ProfileBadgesView)this.view).setLoading(false);
                ((ProfileBadgesView)this.view).showLoadError(t);
            }
        });
    }
}
