/*
 * Base type for community badges, and the entry point that wraps any earned cheer badge into a new
 * community group.
 */
package com.pelvivio.runner.dataset.badge;

import com.pelvivio.runner.dataset.badge.res.BadgeResource;

import java.io.Serializable;

public class CommunityBadge extends Badge implements Serializable {

    static final String TYPE_ID = "badge-community";
    static final String GROUP_NAME = "badge-community";

    public CommunityBadge(BadgeResource res) {
        super(res);
    }

    public static BadgeGroup earnCheerBadges(int cheers) {
        BadgeGroup container = new BadgeGroup();
        container.setGroupId(TYPE_ID);
        container.setGroupName(GROUP_NAME);

        // May be null below 50 cheers; it is added to the group regardless.
        Badge badge = CheerBadge.earnBadges(cheers);
        container.addBadge(badge);

        return container;
    }
}
