/*
 * Sorts event badge ids into view, share and register kinds and hands creation to the factory of
 * the matching subclass. The local and server factories run the same three checks in the same
 * order on a stored or server id, returning null when none match.
 */
package com.pelvivio.runner.dataset.badge;

import com.pelvivio.runner.dataset.badge.res.BadgeResource;
import com.pelvivio.runner.pojo.ServerBadge;

import java.io.Serializable;

public class EventBadge extends Badge implements Serializable {

    static final String TYPE_ID = "badge-event";

    static final String GROUP_NAME = "Event";

    public EventBadge(BadgeResource res) {
        super(res);
    }

    /* Badge Catalog for events */
    private static class EventBadgeCatalog {

        /**
         * Recognises the view ids for 5, 20 and 50 times, ignoring case; a null id matches none.
         */
        static boolean isViewId(String viewId) {
            return "badge-event-view-5-times".equalsIgnoreCase(viewId) || "badge-event-view-20-times".equalsIgnoreCase(viewId) || "badge-event-view-50-times".equalsIgnoreCase(viewId);
        }

        /**
         * Only the single share id counts.
         */
        static boolean isShareId(String shareId) {
            return "badge-event-share-1-time".equalsIgnoreCase(shareId);
        }

        /**
         * There are four register tiers: 1, 3, 5 and 10 times.
         */
        static boolean isRegisterId(String registerId) {
            return "badge-event-register-1-time".equalsIgnoreCase(registerId) ||
                    "badge-event-register-3-times".equalsIgnoreCase(registerId) ||
                    "badge-event-register-5-times".equalsIgnoreCase(registerId) ||
                    "badge-event-register-10-times".equalsIgnoreCase(registerId);
        }

        /**
         * A new factory instance is built on each call, and the id is passed through unchanged to
         * createById.
         */
        static EventViewBadge createViewBadge(String id) {
            return new EventViewBadge.EventViewBadgeFactory().createById(id);
        }

        static EventShareBadge createShareBadge(String id) {
            return new EventShareBadge.EventShareBadgeFactory().createById(id);
        }

        static EventRegisterBadge createRegisterBadge(String id) {
            return new EventRegisterBadge.EventRegisterBadgeFactory().createById(id);
        }
    }

    /* local badges */
    static class LocalEventBadgeFactory extends EventBadgeCatalog implements BadgeRealmMapper.RealmBadgeMapper<EventBadge> {

        @Override
        public EventBadge toBadge(RealmBadge realmBadge) {
            // Checks run view, then share, then register; the id sets are disjoint, so the order
            // only decides how many comparisons a miss costs.
            String badgeId = realmBadge.getBadgeId();
            if (isViewId(badgeId)) {
                return createViewBadge(badgeId);
            }

            if (isShareId(badgeId)) {
                return createShareBadge(badgeId);
            }

            if (isRegisterId(badgeId)) {
                return createRegisterBadge(badgeId);
            }

            return null;
        }

        /**
         * Always null; this factory rebuilds event badges only through toBadge.
         */
        @Override
        public EventBadge fromBadge(Badge badge) {
            return null;
        }

        @Override
        public EventBadge toBadgeFromRealm(RealmBadge realmBadge) {
            return null;
        }
    }

    /* server badges */
    static class ServerEventBadgeFactory extends EventBadgeCatalog implements ServerBadgeMapper.ServerBadgeConverter<EventBadge> {

        @Override
        public EventBadge toBadge(ServerBadge serverBadge) {
            // Same classification as the local factory, applied to the server id.
            String badgeId = serverBadge.getId();
            if (isViewId(badgeId)) {
                return createViewBadge(badgeId);
            }

            if (isShareId(badgeId)) {
                return createShareBadge(badgeId);
            }

            if (isRegisterId(badgeId)) {
                return createRegisterBadge(badgeId);
            }

            return null;
        }
    }
}
