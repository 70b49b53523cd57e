/*
 * Decides which distance badges a total distance earns and builds them into a Distance BadgeGroup,
 * checking five goals from 26 down to 3. Each earn method returns a catalog-built badge or null,
 * and earnDistanceBadges passes every result to addBadge. It threads a show flag through
 * setShowFlag, and the flag stops being true once any call returns true. The catalog maps id
 * strings back to badges, ignoring case, and the local and server factories reuse that lookup.
 */
package com.pelvivio.runner.dataset.badge;

import com.pelvivio.runner.dataset.badge.res.BadgeResource;
import com.pelvivio.runner.pojo.ServerBadge;

import java.io.Serializable;

public class DistanceBadge extends Badge implements Serializable {

    private static final String BADGE_ID_DISTANCE_3_MILES = "badge-distance-3-miles";
    private static final String BADGE_ID_DISTANCE_5_DOT_5_MILES = "badge-distance-5.5-miles";
    private static final String BADGE_ID_DISTANCE_10_MILES = "badge-distance-10-miles";
    private static final String BADGE_ID_DISTANCE_13_DOT_1_MILES = "badge-distance-13.1-miles";
    private static final String BADGE_ID_DISTANCE_26_MILES = "badge-distance-26-miles";

    /**
     * Goals are compared directly against the distance argument, so callers must pass the same
     * unit the ids name; 13.1 is a double literal, so a computed 13.0999 falls short.
     */
    private static final double THREE_MILES = 3.0;
    private static final double FIVE_DOT_FIVE_MILES = 5.5;
    private static final double TEN_MILES = 10.0;
    private static final double THIRTEEN_DOT_ONE_MILES = 13.1;
    private static final double TWENTY_SIX_MILES = 26.0;

    /**
     * GROUP_NAME matches the first entry of BadgePackage's group order.
     */
    static final String TYPE_ID = "badge-distance";
    static final String GROUP_NAME = "Distance";

    private final double distanceGoal;

    public DistanceBadge(double distanceGoal, BadgeResource res) {
        super(res);
        this.distanceGoal = distanceGoal;
    }

    /**
     * Goals are tried from largest to smallest. Example: 12.0 gives null for 26 and 13.1, then
     * badges for 10, 5.5 and 3, and each result, null or not, goes to addBadge.
     */
    static BadgeGroup earnDistanceBadges(double distance) {

        BadgeGroup container = new BadgeGroup();
        container.setGroupId(TYPE_ID);
        container.setGroupName(GROUP_NAME);

        boolean showBadge = true;  // setting for marking most recent

        DistanceBadge badge = earnTwentySixMilesBadge(distance);
        showBadge = !setShowFlag(showBadge, badge);
        container.addBadge(badge);

        badge = earnThirteenDotOneMilesBadge(distance);
        // & does not short-circuit, so setShowFlag runs for every goal; ANDing with the old value
        // keeps showBadge false once setShowFlag has returned true.
        showBadge = !setShowFlag(showBadge, badge) & showBadge;
        container.addBadge(badge);

        badge = earnTenMilesBadge(distance);
        showBadge = !setShowFlag(showBadge, badge) & showBadge;
        container.addBadge(badge);

        badge = earnFiveDotFiveMilesBadge(distance);
        showBadge = !setShowFlag(showBadge, badge) & showBadge;
        container.addBadge(badge);

        badge = earnThreeMilesBadge(distance);
        // No later badge follows, so this return value is discarded.
        setShowFlag(showBadge, badge);
        container.addBadge(badge);

        return container;
    }

    /**
     * The earn methods are declared in no particular order; the descending order comes from
     * earnDistanceBadges. Each uses >=, so exactly 5.5 earns this badge.
     */
    private static DistanceBadge earnFiveDotFiveMilesBadge(double distance) {

        if (distance >= FIVE_DOT_FIVE_MILES) {
            return DistanceBadgeCatalog.createFiveDotFiveMilesBadge();
        }

        return null;
    }

    /**
     * Top goal with no upper cap; any distance of 26 or more earns it.
     */
    private static DistanceBadge earnTwentySixMilesBadge(double distance) {

        if (distance >= TWENTY_SIX_MILES) {
            return DistanceBadgeCatalog.createTwentySixMilesBadge();
        }

        return null;
    }

    private static DistanceBadge earnTenMilesBadge(double distance) {

        if (distance >= TEN_MILES) {
            return DistanceBadgeCatalog.createTenMilesBadge();
        }

        return null;
    }

    private static DistanceBadge earnThirteenDotOneMilesBadge(double distance) {

        if (distance >= THIRTEEN_DOT_ONE_MILES) {
            return DistanceBadgeCatalog.createThirteenDotOneMilesBadge();
        }

        return null;
    }

    private static DistanceBadge earnThreeMilesBadge(double distance) {

        if (distance >= THREE_MILES) {
            return DistanceBadgeCatalog.createThreeMilesBadge();
        }

        return null;
    }

    public double getDistanceGoal() {
        return distanceGoal;
    }

    /* Badge Catalog for different points */
    private static class DistanceBadgeCatalog {

        /**
         * Every create call looks up the resource by id and builds a new badge holding that goal.
         */
        static DistanceBadge createFiveDotFiveMilesBadge() {
            final BadgeResource res = Badge.findByBadgeId(BADGE_ID_DISTANCE_5_DOT_5_MILES);
            DistanceBadge badge = new DistanceBadge(FIVE_DOT_FIVE_MILES, res);
            return badge;
        }

        static DistanceBadge createTwentySixMilesBadge() {
            final BadgeResource res = Badge.findByBadgeId(BADGE_ID_DISTANCE_26_MILES);
            DistanceBadge badge = new DistanceBadge(TWENTY_SIX_MILES, res);
            return badge;
        }

        static DistanceBadge createTenMilesBadge() {
            final BadgeResource res = Badge.findByBadgeId(BADGE_ID_DISTANCE_10_MILES);
            DistanceBadge badge = new DistanceBadge(TEN_MILES, res);
            return badge;
        }

        static DistanceBadge createThirteenDotOneMilesBadge() {
            final BadgeResource res = Badge.findByBadgeId(BADGE_ID_DISTANCE_13_DOT_1_MILES);
            DistanceBadge badge = new DistanceBadge(THIRTEEN_DOT_ONE_MILES, res);
            return badge;
        }

        static DistanceBadge createThreeMilesBadge() {
            final BadgeResource res = Badge.findByBadgeId(BADGE_ID_DISTANCE_3_MILES);
            DistanceBadge badge = new DistanceBadge(THREE_MILES, res);
            return badge;
        }

        /**
         * Matches the five ids ignoring case and returns null otherwise, including for a null id;
         * the factories below reach it by subclassing the catalog.
         */
        DistanceBadge fromBadgeId(String badgeId) {
            if (BADGE_ID_DISTANCE_3_MILES.equalsIgnoreCase(badgeId)) {
                return createThreeMilesBadge();
            }

            if (BADGE_ID_DISTANCE_5_DOT_5_MILES.equalsIgnoreCase(badgeId)) {
                return createFiveDotFiveMilesBadge();
            }

            if (BADGE_ID_DISTANCE_10_MILES.equalsIgnoreCase(badgeId)) {
                return createTenMilesBadge();
            }

            if (BADGE_ID_DISTANCE_13_DOT_1_MILES.equalsIgnoreCase(badgeId)) {
                return createThirteenDotOneMilesBadge();
            }

            if (BADGE_ID_DISTANCE_26_MILES.equalsIgnoreCase(badgeId)) {
                return createTwentySixMilesBadge();
            }

            return null;
        }
    }

    /* local badges */
    static class LocalDistanceBadgeFactory extends DistanceBadgeCatalog implements BadgeRealmMapper.RealmBadgeMapper<DistanceBadge> {

        /**
         * Rebuilds a badge from a stored record by id alone; fromBadge and toBadgeFromRealm always
         * return null.
         */
        @Override
        public DistanceBadge toBadge(RealmBadge realmBadge) {
            return fromBadgeId(realmBadge.getBadgeId());
        }

        @Override
        public DistanceBadge fromBadge(Badge badge) {
            return null;
        }

        @Override
        public DistanceBadge toBadgeFromRealm(RealmBadge realmBadge) {
            return null;
        }
    }

    /* server badges */
    static class ServerDistanceBadgeFactory extends DistanceBadgeCatalog implements ServerBadgeMapper.ServerBadgeConverter<DistanceBadge> {

        /**
         * Server records use the same id lookup.
         */
        @Override
        public DistanceBadge toBadge(ServerBadge serverBadge) {
            return fromBadgeId(serverBadge.getId());
        }
    }
}
