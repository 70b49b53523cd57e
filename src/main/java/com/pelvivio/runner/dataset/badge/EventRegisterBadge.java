/*
 * Builds the event-registration badges. Four badge ids are each paired with a registration
 * threshold. earnEventRegisterBadges checks the count against every threshold and adds one result
 * per threshold to an "Event" group, so a user who passes a higher threshold also holds every
 * lower badge. The nested factory builds each badge from the resource looked up for its id, either
 * when a threshold is reached or when createById is given a stored id.
 */
package com.pelvivio.runner.dataset.badge;

import com.pelvivio.runner.dataset.badge.res.BadgeResource;

import java.io.Serializable;

/**
 * Represents a badge associated with event registrations.
 *
 * A given user can have registered for a number of events. If the user meets certain
 * criteria, such as registering 10 times, the user is awarded a badge.
 */
public class EventRegisterBadge extends EventBadge implements Serializable {

    public EventRegisterBadge(BadgeResource resource) {
        super(resource);
    }

    /**
     * Each id pairs with the threshold constant below it. createById compares ids ignoring case,
     * so a stored id that differs only in letter case still maps to the same badge.
     */
    final static String BADGE_ID_REGISTER_1_EVENT = "badge-event-register-1-time";
    private final static int ONE_REG_EVENT = 1;

    final static String BADGE_ID_REGISTER_3_EVENTS = "badge-event-register-3-times";
    private final static int THREE_REG_EVENTS = 3;

    final static String BADGE_ID_REGISTER_5_EVENTS = "badge-event-register-5-times";
    private final static int FIVE_REG_EVENTS = 5;

    final static String BADGE_ID_REGISTER_10_EVENTS = "badge-event-register-10-times";
    private final static int TEN_REG_EVENTS = 10;

    /**
     * Rebuilds a registration badge from an id. The static creators inside it are also the ones
     * the earn helpers below call.
     */
    static class EventRegisterBadgeFactory {
        /**
         * An unknown id, or null, returns null rather than throwing, because equalsIgnoreCase is
         * called on the constant and returns false for a null argument.
         */
        EventRegisterBadge createById(String badgeId) {
            if (BADGE_ID_REGISTER_1_EVENT.equalsIgnoreCase(badgeId)) {
                return createOneTimeBadge();
            } else if (BADGE_ID_REGISTER_3_EVENTS.equalsIgnoreCase(badgeId)) {
                return createThreeTimesBadge();
            } else if (BADGE_ID_REGISTER_5_EVENTS.equalsIgnoreCase(badgeId)) {
                return createFiveTimesBadge();
            } else if (BADGE_ID_REGISTER_10_EVENTS.equalsIgnoreCase(badgeId)) {
                return createTenTimesBadge();
            } else {
                return null;
            }
        }

        /**
         * Each creator passes only the resource found for its own id. Unlike the share and view
         * badges, no threshold or count is stored on the badge.
         */
        static EventRegisterBadge createOneTimeBadge() {
            BadgeResource resource = findByBadgeId(BADGE_ID_REGISTER_1_EVENT);
            return new EventRegisterBadge(resource);
        }

        static EventRegisterBadge createThreeTimesBadge() {
            BadgeResource resource = findByBadgeId(BADGE_ID_REGISTER_3_EVENTS);
            return new EventRegisterBadge(resource);
        }

        static EventRegisterBadge createFiveTimesBadge() {
            BadgeResource resource = findByBadgeId(BADGE_ID_REGISTER_5_EVENTS);
            return new EventRegisterBadge(resource);
        }

        static EventRegisterBadge createTenTimesBadge() {
            BadgeResource resource = findByBadgeId(BADGE_ID_REGISTER_10_EVENTS);
            return new EventRegisterBadge(resource);
        }
    }

    /**
     * Retrieves a collection of badges for earning regarding the number
     * of event registrations. For example, if the user has registered for
     * 3 events they can earn the Registered for 3 Events badge.
     *
     * @param eventCount how many events the user has registered.
     * @return the collection of badges that can be earned.
     */
    static BadgeGroup earnEventRegisterBadges(int eventCount) {
        // Thresholds are tested independently. A count of 6 yields the 1, 3 and 5 badges, while
        // the ten-times helper returns null. All four results go to addBadge in ascending
        // threshold order, whether or not they are null.
        BadgeGroup group = new BadgeGroup();
        group.setGroupId("badge-event");
        group.setGroupName("Event");
        EventRegisterBadge oneTime = earnOneRegEventBadge(eventCount);
        group.addBadge(oneTime);
        EventRegisterBadge threeTimes = earnThreeRegEventBadge(eventCount);
        group.addBadge(threeTimes);
        EventRegisterBadge fiveTimes = earnFiveRegEventBadge(eventCount);
        group.addBadge(fiveTimes);
        EventRegisterBadge tenTimes = earnTenRegEventBadge(eventCount);
        group.addBadge(tenTimes);
        return group;
    }

    /**
     * Each helper uses >=, so reaching a threshold exactly earns its badge: a count of 5 earns
     * this one and 4 does not. A zero or negative count earns nothing.
     */
    private static EventRegisterBadge earnFiveRegEventBadge(final int eventCount) {
        if (eventCount >= FIVE_REG_EVENTS) {
            return EventRegisterBadgeFactory.createFiveTimesBadge();
        } else {
            return null;
        }
    }

    private static EventRegisterBadge earnOneRegEventBadge(final int eventCount) {
        if (eventCount >= ONE_REG_EVENT) {
            return EventRegisterBadgeFactory.createOneTimeBadge();
        } else {
            return null;
        }
    }

    private static EventRegisterBadge earnTenRegEventBadge(final int eventCount) {
        if (eventCount >= TEN_REG_EVENTS) {
            return EventRegisterBadgeFactory.createTenTimesBadge();
        } else {
            return null;
        }
    }

    private static EventRegisterBadge earnThreeRegEventBadge(final int eventCount) {
        if (eventCount >= THREE_REG_EVENTS) {
            return EventRegisterBadgeFactory.createThreeTimesBadge();
        } else {
            return null;
        }
    }

}
