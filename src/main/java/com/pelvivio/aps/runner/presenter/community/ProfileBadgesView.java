/*
 * Profile screen callbacks: reset badges, show content or a fetched badge summary, report load
 * errors and enable its button.
 */
package com.pelvivio.aps.runner.presenter.community;

import com.pelvivio.aps.runner.domain.dm.UserSummaryWithBadges;
import com.pelvivio.aps.runner.presenter.LoadingView;

public interface ProfileBadgesView extends LoadingView
{
    void resetBadges();
    
    void showContent();
    
    void showLoadError(Throwable throwable);
    
    void setButtonEnabled(boolean b);
    
    void showSummary(UserSummaryWithBadges userSummaryWithBadges);
}
