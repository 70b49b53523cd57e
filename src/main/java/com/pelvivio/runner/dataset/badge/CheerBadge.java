/*
 * Awards a single community badge once a cheer total reaches 50, and maps the matching id string
 * back to that badge for stored and server records.
 */
package com.pelvivio.runner.dataset.badge;

import com.pelvivio.runner.dataset.badge.res.BadgeResource;
import com.pelvivio.runner.pojo.ServerBadge;

import java.io.Serializable;

public class CheerBadge extends CommunityBadge implements Serializable {

    private final int goalCheer;

    private static final String BADGE_ID_CHEERS_50 = "badge-community-cheer-50-cheers";

    /**
     * Threshold and goal for the only cheer badge; 49 cheers earns nothing.
     */
    private static final int FIFTY_CHEER = 50;

    public CheerBadge(int goalCheer, BadgeResource res) {
        super(res);
        this.goalCheer = goalCheer;
    }

    /**
     * Returns null when cheers is below 50, so callers receive either one badge or null.
     */
    static Badge earnBadges(int cheers) {
        return fiftyCheerBadge(cheers);
    }

    /*
     * Badge Catalog for different points
     * */
    private static class CheerBadgeCatalog {

        static CheerBadge createFiftyCheerBadge() {
            final BadgeResource res = Badge.findByBadgeId(BADGE_ID_CHEERS_50);
            return new CheerBadge(FIFTY_CHEER, res);
        }

        /**
         * Only the 50-cheer id is recognised, compared ignoring case; any other id yields null.
         */
        CheerBadge fromBadgeId(String badgeId) {
            if (BADGE_ID_CHEERS_50.equalsIgnoreCase(badgeId)) {
                return createFiftyCheerBadge();
            }

            return null;
        }

    }

    private static CheerBadge fiftyCheerBadge(int cheers) {
        if (cheers >= FIFTY_CHEER) {
            return CheerBadgeCatalog.createFiftyCheerBadge();
        }
        return null;
    }

    /* local badges */
    static class LocalCheerBadgeFactory extends CheerBadgeCatalog implements BadgeRealmMapper.RealmBadgeMapper<CheerBadge> {

        /**
         * Stored records map through the catalog by id; fromBadge and toBadgeFromRealm below
         * always return null.
         */
        @Override
        public CheerBadge toBadge(RealmBadge realmBadge) {
            return fromBadgeId(realmBadge.getBadgeId());
        }

        @Override
        public CheerBadge fromBadge(Badge badge) {
            return null;
        }

        @Override
        public CheerBadge toBadgeFromRealm(RealmBadge realmBadge) {
            return null;
        }
    }

    /* server badges */
    static class ServerCheerBadgeFactory extends CheerBadgeCatalog implements ServerBadgeMapper.ServerBadgeConverter<CheerBadge> {

        /**
         * Server records use the same id lookup as stored ones.
         */
        @Override
        public CheerBadge toBadge(ServerBadge serverBadge) {
            return fromBadgeId(serverBadge.getId());
        }
    }
}
