/*
 * Presenter contract with one action: loading the badge summary.
 */
package com.pelvivio.aps.runner.presenter.community;

import com.pelvivio.aps.runner.presenter.Presenter;

public interface UserBadgesPresenterContract extends Presenter<UserBadgesView>
{
    void loadBadges();
}
