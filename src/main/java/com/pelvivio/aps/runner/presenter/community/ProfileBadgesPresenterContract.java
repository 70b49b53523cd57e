/*
 * Presenter contract for showing a profile's content or loading its badges.
 */
package com.pelvivio.aps.runner.presenter.community;

import com.pelvivio.aps.runner.presenter.Presenter;

public interface ProfileBadgesPresenterContract extends Presenter<ProfileBadgesView>
{
    void loadProfileBadges();
}
