package com.pelvivio.aps.runner.presenter.community;

import android.content.Context;

import com.pelvivio.aps.runner.ui.view.community.CommunityPopupBaseActivity;
import com.pelvivio.runner.dataset.badge.Badge;

import java.util.ArrayList;
import java.util.List;

import badges.Initializer;

/**
 * Opens the community popup with the badges that Initializer returns for a given number.
 */
public class BadgePopupPresenter
{
    private Context context;
    
    public BadgePopupPresenter(final Context context) {
        super();
        this.context = context;
    }
    
    public void showBadges(final int n) {
        final List<Badge> levelBadges = new Initializer().getBadges(n);
        // Nothing opens for a null or empty badge list.
        if (levelBadges != null && levelBadges.size() > 0) {
            CommunityPopupBaseActivity.start(this.context, new ArrayList<Badge>(levelBadges));
        }
    }
}
