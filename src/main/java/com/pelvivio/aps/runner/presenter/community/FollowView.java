/*
 * View callbacks driven by FollowPresenter: showing loading, follow and unfollow results, and
 * request errors.
 */
package com.pelvivio.aps.runner.presenter.community;

import com.pelvivio.aps.runner.presenter.LoadingView;

public interface FollowView extends LoadingView
{
    void showLoading();
    
    void onFollowResult(boolean b);
    
    void onUnfollowResult(boolean b);
    
    void onError(Throwable throwable);
}
