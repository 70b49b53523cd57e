/*
 * Presenter contract for following or unfollowing a user given by a numeric id.
 */
package com.pelvivio.aps.runner.presenter.community;

import com.pelvivio.aps.runner.presenter.Presenter;

public interface FollowPresenterContract extends Presenter<FollowView>
{
    void follow(long l);
    
    void unfollow(long l);
}
