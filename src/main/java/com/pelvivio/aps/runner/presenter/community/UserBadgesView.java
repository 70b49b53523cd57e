/*
 * Screen callbacks for a badge summary: show the fetched UserSummaryWithBadges or the load error,
 * with loading inherited from LoadingView.
 */
package com.pelvivio.aps.runner.presenter.community;

import com.pelvivio.aps.runner.domain.dm.UserSummaryWithBadges;
import com.pelvivio.aps.runner.presenter.LoadingView;

public interface UserBadgesView extends LoadingView
{
    void showLoadError(Throwable throwable);
    
    void showSummary(UserSummaryWithBadges userSummaryWithBadges);
}
