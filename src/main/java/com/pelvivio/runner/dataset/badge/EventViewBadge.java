/*
 * Builds the event-view badges for 5, 20 and 50 views of event detail screens. earnViewBadges
 * tests the count against each threshold separately and adds one result per threshold to an
 * "Event" group, the same group id the register and share badges use. The factory creates each
 * badge from its resource and stores the threshold as its view count. createById maps a stored id
 * back to a badge.
 */
package com.pelvivio.runner.dataset.badge;

import com.pelvivio.runner.dataset.badge.res.BadgeResource;

import java.io.Serializable;

/**
 * Represents a badges associated with event views.
 */
public class EventViewBadge extends EventBadge implements Serializable {

    /**
     * Holds the threshold the badge stands for (5, 20 or 50), as set by the factory, not the
     * user's running total.
     */
    private final int viewCount;

    public EventViewBadge(int viewCount, BadgeResource resource) {
        super(resource);
        this.viewCount = viewCount;
    }

    final static String BADGE_ID_VIEW_5_EVENTS = "badge-event-view-5-times";
    private final static int VIEW_5_EVENTS = 5;

    final static String BADGE_ID_VIEW_20_EVENTS = "badge-event-view-20-times";
    private final static int VIEW_20_EVENTS = 20;

    final static String BADGE_ID_VIEW_50_EVENTS = "badge-event-view-50-times";
    private final static int VIEW_50_EVENTS = 50;

    static class EventViewBadgeFactory {
        static EventViewBadge createFiveViewsBadge() {
            BadgeResource resource = findByBadgeId(BADGE_ID_VIEW_5_EVENTS);
            return new EventViewBadge(VIEW_5_EVENTS, resource);
        }

        static EventViewBadge createTwentyViewsBadge() {
            BadgeResource resource = findByBadgeId(BADGE_ID_VIEW_20_EVENTS);
            return new EventViewBadge(VIEW_20_EVENTS, resource);
        }

        static EventViewBadge createFiftyViewsBadge() {
            BadgeResource resource = findByBadgeId(BADGE_ID_VIEW_50_EVENTS);
            return new EventViewBadge(VIEW_50_EVENTS, resource);
        }

        EventViewBadge createById(String badgeId) {
            // Matching ignores case. An unknown or null id yields null.
            if (BADGE_ID_VIEW_5_EVENTS.equalsIgnoreCase(badgeId)) {
                return createFiveViewsBadge();
            } else if (BADGE_ID_VIEW_20_EVENTS.equalsIgnoreCase(badgeId)) {
                return createTwentyViewsBadge();
            } else if (BADGE_ID_VIEW_50_EVENTS.equalsIgnoreCase(badgeId)) {
                return createFiftyViewsBadge();
            } else {
                return null;
            }
        }
    }

    /**
     * Generates the collection of badges related to viewing events.
     *
     * @param eventCount
     *  the number of views of event detail screens.
     * @return a collection of possible view badges.
     */
    public static BadgeGroup earnViewBadges(final int eventCount) {
        BadgeGroup group = new BadgeGroup();
        group.setGroupId("badge-event");
        group.setGroupName("Event");

        // For a count of 25, the five-view and twenty-view badges are created and the fifty-view
        // check returns null. All three results are passed to addBadge in ascending order.
        EventViewBadge fiveViews = earnFiveEventsBadge(eventCount);
        group.addBadge(fiveViews);

        EventViewBadge twentyViews = earnTwentyEventsBadge(eventCount);
        group.addBadge(twentyViews);

        EventViewBadge fiftyViews = earnFiftyEventsBadge(eventCount);
        group.addBadge(fiftyViews);

        return group;
    }

    private static EventViewBadge earnFiftyEventsBadge(final int eventCount) {
        // The >= makes each threshold inclusive: 50 views earns this badge and 49 does not.
        if (eventCount >= VIEW_50_EVENTS) {
            return EventViewBadgeFactory.createFiftyViewsBadge();
        } else {
            return null;
        }
    }

    private static EventViewBadge earnTwentyEventsBadge(final int eventCount) {
        if (eventCount >= VIEW_20_EVENTS) {
            return EventViewBadgeFactory.createTwentyViewsBadge();
        } else {
            return null;
        }
    }

    private static EventViewBadge earnFiveEventsBadge(final int eventCount) {
        if (eventCount >= VIEW_5_EVENTS) {
            return EventViewBadgeFactory.createFiveViewsBadge();
        } else {
            return null;
        }
    }
}
