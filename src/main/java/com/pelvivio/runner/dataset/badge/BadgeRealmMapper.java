/*
 * Converts badges to and from their Realm records and keeps a registry of per-type mappers.
 * fromRealm looks the mapper up by the record's type string. Only the five types registered in
 * MapperRegistry can be mapped back, and an unregistered type gives a null mapper.
 */
package com.pelvivio.runner.dataset.badge;

import java.util.HashMap;
import java.util.Map;

class BadgeRealmMapper {
    /**
     * The badge builds its own record, then the user, child flag and annual count are set here.
     * downloaded is always reset to false, so any saved badge counts as not yet downloaded until
     * it is marked again.
     */
    public static RealmBadge toRealm(Badge badge, String userId) {
        RealmBadge realm = badge.realmObject(userId);
        realm.setUserId(userId);
        realm.setChild(badge.isChild());
        realm.setAnnualCount(badge.getAnnualCount());
        realm.setDownloaded(false);
        return realm;
    }

    /**
     * The type mapper builds the badge-specific part. The earn date, annual count, user, order and
     * downloaded flag are then copied from the record here.
     */
    public static Badge fromRealm(RealmBadge realm) {
        RealmBadgeMapper<? extends Badge> mapper = MapperRegistry.mapperFor(realm.getType());
        Badge badge = mapper.toBadge(realm);

        // realm specific
        badge.earnDate = realm.getEarnDate();
        badge.annualCount = realm.getAnnualCount();
        badge.userId = realm.getUserId();
        badge.order = realm.getOrder();
        badge.isDownloaded = realm.isDownloaded();
        return badge;
    }

    /**
     * One object per type handles all three conversions: building a badge from a record, and a
     * parent badge from another badge, as used by the sync merger.
     */
    interface RealmBadgeMapper<T> {
        T toBadgeFromRealm(RealmBadge realm);

        T toBadge(RealmBadge realm);

        T fromBadge(Badge badge);
    }

    static class MapperRegistry {
        /**
         * Filled once in the static initializer; keys are badge type strings.
         */
        static Map<String, RealmBadgeMapper<?>> mappers = new HashMap<String, RealmBadgeMapper<?>>();

        static {
            CaloriesBadge.LocalCaloriesBadgeFactory caloriesMappper = new CaloriesBadge.LocalCaloriesBadgeFactory();
            DistanceBadge.LocalDistanceBadgeFactory distanceMapper = new DistanceBadge.LocalDistanceBadgeFactory();
            CheerBadge.LocalCheerBadgeFactory cheerMapper = new CheerBadge.LocalCheerBadgeFactory();
            FrequencyBadge.FrequencyBadgeConverter frequencyMapper = new FrequencyBadge.FrequencyBadgeConverter();
            EventBadge.LocalEventBadgeFactory eventMapper = new EventBadge.LocalEventBadgeFactory();

            mappers.put("badge-effort", caloriesMappper);
            mappers.put("badge-distance", distanceMapper);
            mappers.put("badge-community", cheerMapper);
            mappers.put(FrequencyBadge.TYPE_ID, frequencyMapper);
            mappers.put("badge-event", eventMapper);
        }

        /**
         * The cast is unchecked and the caller's context picks T. It returns null for any type not
         * put in the map above.
         */
        static <T> RealmBadgeMapper<T> mapperFor(String type) {
            return (RealmBadgeMapper<T>) mappers.get(type);
        }
    }
}
