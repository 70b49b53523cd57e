/*
 * Supplies the frequency badges (the weekly-workouts badge and an annual new-year badge) and the
 * converters that rebuild them from server and Realm records. The server converter and the Realm
 * toBadge turn a weekly id into a single-week WeeklyDetailsBadge that carries the record's year
 * and week, and turn the new-year id into an AnnualBadge. The Realm toBadgeFromRealm and fromBadge
 * instead build a WeeklyBadge parent with no weeks. Both converters extend the factory to call its
 * static creators unqualified, and the earn methods delegate to WeeklyBadge and AnnualBadge.
 */
package com.pelvivio.runner.dataset.badge;

import com.pelvivio.runner.dataset.badge.res.BadgeResource;
import com.pelvivio.runner.pojo.ServerBadge;

import java.io.Serializable;

/**
 * Root class (aka head of an inheritance hierarchy) for various kinds of badges
 * related to overall workout frequency/density.
 */
public class FrequencyBadge extends Badge implements Serializable {

    /**
     * WeeklyBadge.earnBadges uses these as the id and name of the group it returns. They are not
     * final, so reassigning them changes every group built afterwards.
     */
    static String TYPE_ID = "badge-frequency";
    static String GROUP_NAME = "Frequency";

    public static final String BADGE_TYPE_SERVER_DEFINITION = "badge-weekly";

    public FrequencyBadge(BadgeResource resource) {
        super(resource);
    }

    /**
     * Converts server badges into frequency badges.
     */
    static class ServerFrequencyBadgeConverter extends FrequencyBadgeFactory
            implements ServerBadgeMapper.ServerBadgeConverter<FrequencyBadge> {

        @Override
        public FrequencyBadge toBadge(ServerBadge serverBadge) {
            String badgeId = serverBadge.getId();
            // A weekly record stands for one earned week, so it maps to the details badge with
            // that week, not to the parent.
            if (WeeklyBadge.BADGE_ID_WEEKLY.equalsIgnoreCase(badgeId)) {
                return createWeeklyDetailsBadge(serverBadge.getYear(),
                        serverBadge.getWeekOfYear());
            } else if ("badge-new-year-2018".equalsIgnoreCase(badgeId)) {
                return createAnnualBadge(badgeId);
            } else {
                return null;
            }
        }
    }

    static class FrequencyBadgeConverter extends FrequencyBadgeFactory
            implements BadgeRealmMapper.RealmBadgeMapper<FrequencyBadge> {

        @Override
        public FrequencyBadge toBadgeFromRealm(RealmBadge realmBadge) {
            // Unlike toBadge, this returns the WeeklyBadge parent for a weekly id and null for the
            // new-year id. RealmBadgeRepository calls toBadgeFromRealm on the mapper chosen by a
            // child row's type to build that row's parent.
            return createById(realmBadge.getBadgeId());
        }

        @Override
        public FrequencyBadge toBadge(RealmBadge realmBadge) {
            String badgeId = realmBadge.getBadgeId();
            if (WeeklyBadge.BADGE_ID_WEEKLY.equalsIgnoreCase(badgeId)) {
                return createWeeklyDetailsBadge(realmBadge.getYear(),
                        realmBadge.getWeekOfYear());
            } else if ("badge-new-year-2018".equalsIgnoreCase(badgeId)) {
                return createAnnualBadge(badgeId);
            } else {
                return null;
            }
        }

        @Override
        public FrequencyBadge fromBadge(Badge badge) {
            return createById(badge.getId());
        }

        private FrequencyBadge createById(String badgeId) {
            if (WeeklyBadge.BADGE_ID_WEEKLY.equalsIgnoreCase(badgeId)) {
                return createWeeklyBadge();
            } else {
                return null;
            }
        }
    }

    static class FrequencyBadgeFactory {

        /**
         * The WeeklyBadge constructor gives the parent an empty child list, and weeks are added to
         * it afterwards.
         */
        static WeeklyBadge createWeeklyBadge() {
            BadgeResource resource = findByBadgeId(WeeklyBadge.BADGE_ID_WEEKLY);
            return new WeeklyBadge(resource);
        }

        static WeeklyDetailsBadge createWeeklyDetailsBadge(int year, int weekOfYear) {
            return WeeklyDetailsBadge.newWeeklyDetailsBadge(year, weekOfYear);
        }

        static AnnualBadge createAnnualBadge(String badgeId) {
            // Any other id returns null, so a caller passing a non-matching id gets no badge.
            if ("badge-new-year-2018".equalsIgnoreCase(badgeId)) {
                BadgeResource resource = findByBadgeId("badge-new-year-2018");
                return new AnnualBadge(resource);
            } else {
                return null;
            }
        }
    }

    /**
     * Collects the weekly badges earned from the given workout tally.
     */
    public static BadgeGroup earnWeeklyBadge(final WeeklyBadge.WeeklyWorkoutTally tally) {
        return WeeklyBadge.earnBadges(tally);
    }

    public static BadgeGroup earnNewYearBadge(AnnualBadge.YearCollector yearCollector) {
        return AnnualBadge.earnBadges(yearCollector);
    }
}
