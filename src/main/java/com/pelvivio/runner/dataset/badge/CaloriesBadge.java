/*
 * Decides which calorie badges a total earns and builds them into an Effort BadgeGroup, checking
 * nine thresholds from 8000 down to 500 kcal. Each threshold method hands back a catalog-built
 * badge or null, and earnBadges adds the result either way. It also threads a show flag through
 * setShowFlag, so that once a call returns true the later badges are passed false. The catalog
 * maps badge id strings back to badges, ignoring case. The local and server factories reuse that
 * lookup to rebuild badges from stored or server records.
 */
package com.pelvivio.runner.dataset.badge;

import com.pelvivio.runner.dataset.badge.res.BadgeResource;
import com.pelvivio.runner.pojo.ServerBadge;

import java.io.Serializable;

public class CaloriesBadge extends EffortBadge implements Serializable {

    /**
     * Id strings follow badge-effort-<kcal>-kcal; each is used both to look up the resource and to
     * match incoming ids in fromBadgeId.
     */
    private static final String BADGE_ID_EFFORT_ONE_THOUSAND = "badge-effort-1000-kcal";
    private static final String BADGE_ID_EFFORT_TWO_THOUSANDS = "badge-effort-2000-kcal";
    private static final String BADGE_ID_EFFORT_THREE_THOUSANDS = "badge-effort-3000-kcal";
    private static final String BADGE_ID_EFFORT_FOUR_THOUSANDS = "badge-effort-4000-kcal";
    private static final String BADGE_ID_EFFORT_FIVE_THOUSANDS = "badge-effort-5000-kcal";
    private static final String BADGE_ID_EFFORT_SIX_THOUSANDS = "badge-effort-6000-kcal";
    private static final String BADGE_ID_EFFORT_SEVEN_THOUSANDS = "badge-effort-7000-kcal";
    private static final String BADGE_ID_EFFORT_EIGHT_THOUSANDS = "badge-effort-8000-kcal";
    private static final String BADGE_ID_EFFORT_FIVE_HUNDREDS = "badge-effort-500-kcal";

    /**
     * Thresholds in kcal; each also becomes the goalCalories of its badge.
     */
    private static final int FIVE_HUNDREDS = 500;
    private static final int ONE_THOUSAND = 1000;
    private static final int TWO_THOUSANDS = 2000;
    private static final int THREE_THOUSANDS = 3000;
    private static final int FOUR_THOUSANDS = 4000;
    private static final int FIVE_THOUSANDS = 5000;
    private static final int SIX_THOUSANDS = 6000;
    private static final int SEVEN_THOUSANDS = 7000;
    private static final int EIGHT_THOUSANDS = 8000;

    private final int goalCalories;

    /**
     * goalCalories is fixed at construction; the resource goes to the Effort parent.
     */
    public CaloriesBadge(int goalCalories, BadgeResource resource) {
        super(resource);

        this.goalCalories = goalCalories;
    }

    /**
     * Returns a new Effort group on every call, with group id and name taken from EffortBadge.
     */
    static BadgeGroup earnBadges(int calories) {

        BadgeGroup container = new BadgeGroup();

        container.setGroupId(EffortBadge.TYPE_ID);
        container.setGroupName(EffortBadge.GROUP_NAME);

        boolean showBadge = true;  // setting for marking most recent

        // Checked from the highest threshold down. Example: 2500 kcal gives null for 8000 through
        // 3000 and real badges for 2000, 1000 and 500, and each result, null or not, is passed to
        // addBadge.
        CaloriesBadge badge = eightThousandsBadge(calories);
        // The first step needs no AND because showBadge is still true here.
        showBadge = !setShowFlag(showBadge, badge);
        container.addBadge(badge);

        badge = sevenThousandsBadge(calories);
        // Non-short-circuit & keeps setShowFlag running for every badge; ANDing with the old value
        // means that once setShowFlag has returned true, showBadge stays false for all remaining
        // thresholds.
        showBadge = !setShowFlag(showBadge, badge) & showBadge;
        container.addBadge(badge);

        badge = sixThousandsBadge(calories);
        showBadge = !setShowFlag(showBadge, badge) & showBadge;
        container.addBadge(badge);

        badge = fiveThousandsBadge(calories);
        showBadge = !setShowFlag(showBadge, badge) & showBadge;
        container.addBadge(badge);

        badge = fourThousandsBadge(calories);
        showBadge = !setShowFlag(showBadge, badge) & showBadge;
        container.addBadge(badge);

        badge = threeThousandsBadge(calories);
        showBadge = !setShowFlag(showBadge, badge) & showBadge;
        container.addBadge(badge);

        badge = twoThousandsBadge(calories);
        showBadge = !setShowFlag(showBadge, badge) & showBadge;
        container.addBadge(badge);

        badge = oneThousandBadge(calories);
        // it is ok if no badge created, so we have to handle null badge
        showBadge = !setShowFlag(showBadge, badge) & showBadge;
        container.addBadge(badge);

        badge = fiveHundredsBadge(calories);
        // it is ok if no badge created, so we have to handle null badge
        setShowFlag(showBadge, badge);
        container.addBadge(badge);

        return container;
    }

    /**
     * Threshold checks use >=, so exactly 500 kcal earns this badge; below it the result is null.
     */
    static CaloriesBadge fiveHundredsBadge(int calories) {
        if (calories >= FIVE_HUNDREDS) {
            return CaloriesBadgeCatalog.createFiveHundredsBadge();
        }
        return null;
    }

    /**
     * 1000 kcal and up; a total of 999 returns null.
     */
    static CaloriesBadge oneThousandBadge(int calories) {
        if (calories >= ONE_THOUSAND) {
            return CaloriesBadgeCatalog.createOneThousandBadge();
        }
        return null;
    }

    static CaloriesBadge twoThousandsBadge(int calories) {
        if (calories >= TWO_THOUSANDS) {
            return CaloriesBadgeCatalog.createTwoThousandsBadge();
        }
        return null;
    }

    static CaloriesBadge threeThousandsBadge(int calories) {
        if (calories >= THREE_THOUSANDS) {
            return CaloriesBadgeCatalog.createThreeThousandsBadge();
        }
        return null;
    }

    static CaloriesBadge fourThousandsBadge(int calories) {
        if (calories >= FOUR_THOUSANDS) {
            return CaloriesBadgeCatalog.createFourThousandsBadge();
        }
        return null;
    }

    static CaloriesBadge fiveThousandsBadge(int calories) {
        if (calories >= FIVE_THOUSANDS) {
            return CaloriesBadgeCatalog.createFiveThousandsBadge();
        }
        return null;
    }

    static CaloriesBadge sixThousandsBadge(int calories) {
        if (calories >= SIX_THOUSANDS) {
            return CaloriesBadgeCatalog.createSixThousandsBadge();
        }
        return null;
    }

    static CaloriesBadge sevenThousandsBadge(int calories) {
        if (calories >= SEVEN_THOUSANDS) {
            return CaloriesBadgeCatalog.createSevenThousandsBadge();
        }
        return null;
    }

    /**
     * Highest tier, with no higher cap; any total of 8000 or more earns it.
     */
    static CaloriesBadge eightThousandsBadge(int calories) {
        if (calories >= EIGHT_THOUSANDS) {
            return CaloriesBadgeCatalog.createEightThousandsBadge();
        }
        return null;
    }

    public int getGoalCalories() {
        return goalCalories;
    }

    /*
     * Badge Catalog for different points
     * */
    private static class CaloriesBadgeCatalog {

        /**
         * Each create method pairs one id's resource from Badge.findByBadgeId with the matching
         * goal, building a fresh badge on every call.
         */
        static CaloriesBadge createFiveHundredsBadge() {
            final BadgeResource res = Badge.findByBadgeId(BADGE_ID_EFFORT_FIVE_HUNDREDS);
            return new CaloriesBadge(FIVE_HUNDREDS, res);
        }

        static CaloriesBadge createOneThousandBadge() {
            final BadgeResource res = Badge.findByBadgeId(BADGE_ID_EFFORT_ONE_THOUSAND);
            return new CaloriesBadge(ONE_THOUSAND, res);
        }

        static CaloriesBadge createTwoThousandsBadge() {
            final BadgeResource res = Badge.findByBadgeId(BADGE_ID_EFFORT_TWO_THOUSANDS);
            return new CaloriesBadge(TWO_THOUSANDS, res);
        }

        static CaloriesBadge createThreeThousandsBadge() {
            final BadgeResource res = Badge.findByBadgeId(BADGE_ID_EFFORT_THREE_THOUSANDS);
            return new CaloriesBadge(THREE_THOUSANDS, res);
        }

        static CaloriesBadge createFourThousandsBadge() {
            final BadgeResource res = Badge.findByBadgeId(BADGE_ID_EFFORT_FOUR_THOUSANDS);
            return new CaloriesBadge(FOUR_THOUSANDS, res);
        }

        static CaloriesBadge createFiveThousandsBadge() {
            final BadgeResource res = Badge.findByBadgeId(BADGE_ID_EFFORT_FIVE_THOUSANDS);
            return new CaloriesBadge(FIVE_THOUSANDS, res);
        }

        static CaloriesBadge createSixThousandsBadge() {
            final BadgeResource res = Badge.findByBadgeId(BADGE_ID_EFFORT_SIX_THOUSANDS);
            return new CaloriesBadge(SIX_THOUSANDS, res);
        }

        static CaloriesBadge createSevenThousandsBadge() {
            final BadgeResource res = Badge.findByBadgeId(BADGE_ID_EFFORT_SEVEN_THOUSANDS);
            return new CaloriesBadge(SEVEN_THOUSANDS, res);
        }

        static CaloriesBadge createEightThousandsBadge() {
            final BadgeResource res = Badge.findByBadgeId(BADGE_ID_EFFORT_EIGHT_THOUSANDS);
            return new CaloriesBadge(EIGHT_THOUSANDS, res);
        }

        /**
         * Compares ignoring case against the nine ids in turn and returns null for anything else,
         * including a null id. It is an instance method, so the factories below reach it by
         * extending the catalog.
         */
        CaloriesBadge fromBadgeId(String badgeId) {
            if (BADGE_ID_EFFORT_FIVE_HUNDREDS.equalsIgnoreCase(badgeId)) {
                return createFiveHundredsBadge();
            }

            if (BADGE_ID_EFFORT_ONE_THOUSAND.equalsIgnoreCase(badgeId)) {
                return createOneThousandBadge();
            }

            if (BADGE_ID_EFFORT_TWO_THOUSANDS.equalsIgnoreCase(badgeId)) {
                return createTwoThousandsBadge();
            }

            if (BADGE_ID_EFFORT_THREE_THOUSANDS.equalsIgnoreCase(badgeId)) {
                return createThreeThousandsBadge();
            }

            if (BADGE_ID_EFFORT_FOUR_THOUSANDS.equalsIgnoreCase(badgeId)) {
                return createFourThousandsBadge();
            }

            if (BADGE_ID_EFFORT_FIVE_THOUSANDS.equalsIgnoreCase(badgeId)) {
                return createFiveThousandsBadge();
            }

            if (BADGE_ID_EFFORT_SIX_THOUSANDS.equalsIgnoreCase(badgeId)) {
                return createSixThousandsBadge();
            }

            if (BADGE_ID_EFFORT_SEVEN_THOUSANDS.equalsIgnoreCase(badgeId)) {
                return createSevenThousandsBadge();
            }

            if (BADGE_ID_EFFORT_EIGHT_THOUSANDS.equalsIgnoreCase(badgeId)) {
                return createEightThousandsBadge();
            }

            return null;
        }
    }

    /* local badges */
    static class LocalCaloriesBadgeFactory extends CaloriesBadgeCatalog implements BadgeRealmMapper.RealmBadgeMapper<CaloriesBadge> {

        /**
         * Rebuilds a badge from a stored record purely by its id; the record's other fields are
         * not read here.
         */
        @Override
        public CaloriesBadge toBadge(RealmBadge realmBadge) {
            return fromBadgeId(realmBadge.getBadgeId());
        }

        /**
         * Always returns null; only toBadge produces badges in this factory.
         */
        @Override
        public CaloriesBadge fromBadge(Badge badge) {
            return null;
        }

        @Override
        public CaloriesBadge toBadgeFromRealm(RealmBadge realmBadge) {
            return null;
        }
    }

    /* server badges */
    static class ServerCaloriesBadgeFactory extends CaloriesBadgeCatalog implements ServerBadgeMapper.ServerBadgeConverter<CaloriesBadge> {

        /**
         * Server records are mapped the same way, by their id through fromBadgeId.
         */
        @Override
        public CaloriesBadge toBadge(ServerBadge serverBadge) {
            return fromBadgeId(serverBadge.getId());
        }
    }
}
