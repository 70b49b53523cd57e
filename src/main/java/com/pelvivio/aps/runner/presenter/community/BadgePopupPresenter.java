package com.pelvivio.aps.runner.presenter.community;

import android.content.Context;

import com.pelvivio.aps.runner.ui.view.community.CommunityPopupBaseActivity;
import com.pelvivio.runner.dataset.badge.Badge;
import com.pelvivio.runner.dataset.badge.BadgeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the community popup with the cheer badges that BadgeManager returns for a given number of
 * cheers.
 */
public class BadgePopupPresenter
{
    private Context context;
    
    public BadgePopupPresenter(final Context context) {
        super();
        this.context = context;
    }
    
    public void showBadges(final int n) {
        final List<Badge> levelBadges = BadgeManager.getInstance().getCheerBadges(n);
        // Nothing opens for a null or empty badge list.
        if (levelBadges != null && levelBadges.size() > 0) {
            CommunityPopupBaseActivity.start(this.context, new ArrayList<Badge>(levelBadges));
        }
    }
}
