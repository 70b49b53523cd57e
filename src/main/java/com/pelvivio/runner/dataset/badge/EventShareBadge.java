/*
 * Builds the single event-sharing badge, which has one id and a threshold of one share.
 * earnShareBadges wraps the result of earnBadges in an "Event" group, and the factory rebuilds the
 * same badge from a stored id.
 */
package com.pelvivio.runner.dataset.badge;

import com.pelvivio.runner.dataset.badge.res.BadgeResource;

import java.io.Serializable;

/**
 * Badge for sharing an event with others.
 */
public class EventShareBadge extends EventBadge implements Serializable {

    private final int shareCount;

    public EventShareBadge(final int shareCount, BadgeResource resource) {
        super(resource);
        this.shareCount = shareCount;
    }

    static final String BADGE_ID_SHARE_1_EVENT = "badge-event-share-1-time";
    private final static int SHARE_ONE_EVENT = 1;

    static class EventShareBadgeFactory {
        static EventShareBadge createOneShareBadge() {
            BadgeResource resource = findByBadgeId(BADGE_ID_SHARE_1_EVENT);
            // The badge records the threshold, 1, as its share count, not the user's actual number
            // of shares.
            return new EventShareBadge(SHARE_ONE_EVENT, resource);
        }

        EventShareBadge createById(String badgeId) {
            if (BADGE_ID_SHARE_1_EVENT.equalsIgnoreCase(badgeId)) {
                return createOneShareBadge();
            } else {
                return null;
            }
        }
    }

    static EventShareBadge earnBadges(final int shareCount) {
        // Any count of one or more earns the badge. Zero or a negative count returns null, and
        // that null is still passed to addBadge by earnShareBadges.
        if (shareCount >= SHARE_ONE_EVENT) {
            return EventShareBadgeFactory.createOneShareBadge();
        } else {
            return null;
        }
    }

    public static BadgeGroup earnShareBadges(final int shareCount) {
        BadgeGroup group = new BadgeGroup();
        group.setGroupId("badge-event");
        group.setGroupName("Event");

        EventShareBadge shared = earnBadges(shareCount);
        group.addBadge(shared);

        return group;
    }
}
