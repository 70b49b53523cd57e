package com.pelvivio.runner.dataset.badge;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import repository.BadgeRepository;

/**
 * Badges interact with the database in this specific manner.
 */
class RealmBadgeRepository implements BadgeRepository {

    /**
     * Queries the stored badges of a user. With ignoreSync set, all badges of the user
     * are returned; otherwise only those whose sync flag (the downloaded field) equals sync. Child badges are
     * grouped under one parent badge per type.
     */
    private List<Badge> queryBadges(String userId, boolean ignoreSync, boolean sync) {
        List<Badge> badges = new ArrayList<>();

        // Parent badges already created, keyed by the type of their child badges.
        Map<String,Badge> parentsByType = new HashMap<>();

        // The transaction is only for reading. The finally block cancels it if the commit was not
        // reached, and always closes the instance.
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            RealmQuery<RealmBadge> query = realm.where(RealmBadge.class);
            query.equalTo("userId", userId);

            if (!ignoreSync) {
                query.equalTo("downloaded", sync);
            }
            RealmResults<RealmBadge> badgeObjects = query.findAll();

            for (RealmBadge badgeObject : badgeObjects) {

                // A child badge is attached to the parent badge of its type, which is created
                // the first time the type is seen.
                if (badgeObject.isChild()) {
                    // Children are grouped by type, so the parent's id comes from whichever child
                    // of that type appears first.
                    String parentKey = badgeObject.getType();

                    Badge parentBadge = parentsByType.get(parentKey);
                    if (parentBadge == null) {
                        // mapperFor decides which type of badge becomes the parent. A null result
                        // leaves each child standing alone.
                        parentBadge = BadgeRealmMapper.MapperRegistry.<Badge>mapperFor(parentKey).toBadgeFromRealm(badgeObject);

                        // Transfer over elements that have been achieved at the parent level, such
                        // as the annual count.
                        if (parentBadge != null) {
                            parentBadge.userId = userId;
                            parentBadge.annualCount = badgeObject.getAnnualCount();

                            parentsByType.put(parentKey, parentBadge);
                            badges.add(parentBadge);
                        }
                    }

                    // Convert the child or leaf badge into a basic child; without a parent it stands alone.
                    Badge leafBadge = BadgeRealmMapper.fromRealm(badgeObject);
                    // Every stored record counts as one. A parent's count comes from its number of
                    // children.
                    leafBadge.count = 1;
                    if (parentBadge != null) {
                        // Each child in turn overwrites these fields, so the parent ends up with
                        // the values of the last child in query order.
                        parentBadge.isDownloaded = leafBadge.isDownloaded;
                        parentBadge.addChildBadge(leafBadge);
                        parentBadge.earnDate = leafBadge.earnDate;
                    } else {
                        badges.add(leafBadge);
                    }
                } else {
                    Badge badge = BadgeRealmMapper.fromRealm(badgeObject);
                    badge.count = 1;
                    badges.add(badge);
                }
            }

            realm.commitTransaction();
        } finally {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }

        return badges;
    }

    @Override
    public List<Badge> getFullBadgeList(String userId) {
        // Each user badge replaces the resource badge with the same id. Resource ids drive the
        // list, so user badges without a resource entry are dropped.
        List<Badge> downloadedBadges = getBadges(userId);

        // Index the user's badges by id.
        Map<String,Badge> downloadedBadgeMap = new HashMap<>();
        for (Badge badge : downloadedBadges) {
            downloadedBadgeMap.put(badge.getId(), badge);
        }

        // Take the user's badge where present, otherwise the resource badge reset to unearned.
        List<Badge> serverBadges = getBadges("resource");
        List<Badge> fullList = new ArrayList<>();
        for (Badge badge : serverBadges) {
            Badge downloadedBadge = downloadedBadgeMap.get(badge.getId());
            if (downloadedBadge != null) {
                fullList.add(downloadedBadge);
            } else {
                // An unearned entry has no date, a count of 0 and the requesting user id.
                badge.earnDate = null;
                badge.userId = userId;
                badge.count = 0;
                fullList.add(badge);
            }
        }

        return fullList;
    }

    @Override
    public ResourceVersionRecord getResourceVersion(final String resourceKey) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        RealmQuery<ResourceVersionRecord> query =
                realm.where(ResourceVersionRecord.class);
        query.equalTo("resourceKey", resourceKey);

        ResourceVersionRecord badgesVersion = query.findFirst();

        // The version is copied into a new object, so the result is unmanaged and stays usable
        // after the realm is closed.
        ResourceVersionRecord result = null;
        if (badgesVersion != null) {
            result = new ResourceVersionRecord();
            result.setResourceKey(resourceKey);
            result.setVersion(badgesVersion.getVersion());
        }

        realm.commitTransaction();
        realm.close();

        return result;
    }

    @Override
    public void markBadgesDownloaded(String userId) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        // Marks the user's unsynced badges as downloaded.
        RealmQuery<RealmBadge> query = realm.where(RealmBadge.class);
        query.equalTo("userId", userId);
        query.equalTo("downloaded", false);

        RealmResults<RealmBadge> badgeObjects = query.findAll();
        for (RealmBadge badgeObject : badgeObjects) {
            badgeObject.setDownloaded(true);
            // Persists the changed flag. Records that are already synced are left untouched.
            realm.copyToRealmOrUpdate(badgeObject);
        }

        realm.commitTransaction();
        realm.close();
    }

    @Override
    public List<Badge> getBadges(String userId) {
        // Returns every badge regardless of its sync flag.
        return queryBadges(userId, true, false);
    }

    @Override
    public List<Badge> getUnsyncedBadges(String userId) {
        // Returns only badges whose sync flag is false.
        return queryBadges(userId, false, false);
    }

    @Override
    public void saveBadges(String userId, List<Badge> newBadges, boolean downloaded) {

        // Parents that have children are not stored themselves, only their children. A badge
        // without children is stored as it is.
        List<Badge> allBadges = flattenChildren(newBadges);

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        for (Badge badge : allBadges) {
            RealmBadge realmBadge = BadgeRealmMapper.toRealm(badge, userId);

            realmBadge.setDownloaded(badge.isDownloaded);

            // Resource badges carry no earn date.
            if ("resource".equalsIgnoreCase(userId)) {
                realmBadge.setEarnDate((Date)null);
            }

            realm.copyToRealmOrUpdate(realmBadge);
        }

        realm.commitTransaction();
        realm.close();
    }

    @Override
    public void saveResourceBadges(String userId,
                  List<Badge> newBadges, String resourceKey, final Integer badgeVersion) {

        List<Badge> allBadges = flattenChildren(newBadges);

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        for (Badge badge : allBadges) {
            RealmBadge realmBadge = BadgeRealmMapper.toRealm(badge, userId);

            realmBadge.setEarnDate((Date)null);

            realm.copyToRealmOrUpdate(realmBadge);
        }

        ResourceVersionRecord badgesVersion = new ResourceVersionRecord();
        badgesVersion.setResourceKey(resourceKey);
        badgesVersion.setVersion(badgeVersion);

        // The resource version is written in the same transaction as the badges, so both commit
        // together.
        realm.copyToRealmOrUpdate(badgesVersion);

        realm.commitTransaction();
        realm.close();
    }

    private List<Badge> flattenChildren(List<Badge> newBadges) {
        List<Badge> allBadges = new ArrayList<>();
        for (Badge badge : newBadges) {
            if (!badge.hasChildren()) {
                allBadges.add(badge);
            } else {
                allBadges.addAll(badge.children);
            }
        }
        return allBadges;
    }
}
