/*
 * Reconciles the local badge list with the server's list for the signed-in learner. It returns two
 * lists in one map: resolved resource badges under "resource", and the learner's own badges under
 * the learner id. Server records are matched to local badges by id. Local badges with a zero count
 * become resource entries, and any earned server record is added as a downloaded user badge. Local
 * badges with a positive count get one parent per id that collects the server's weekly records as
 * children.
 */
package com.pelvivio.runner.dataset.badge;

import com.pelvivio.runner.dataset.retrofit.exception.MissCookieException;
import com.pelvivio.runner.pojo.ServerBadge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import session.SessionManager;

public class BadgeSyncMerger {
    public Map<String, List<Badge>> mergeServerBadges(List<Badge> localBadges, List<ServerBadge> serverBadges) throws MissCookieException {
        Long learnerId;
        try {
            learnerId = SessionManager.getInstance().getSession().getUserId();
        } catch (MissCookieException e) {
            throw e;
        }

        // With no learner id there is nothing to key the user list by, so null is returned instead
        // of a map.
        if (learnerId == null) {
            return null;
        }

        Map<String, Badge> idBadgeMap = new HashMap<String, Badge>();
        for (Badge badge: localBadges) {
            // Indexes local badges by id; with duplicate ids the later badge wins.
            idBadgeMap.put(badge.getId(), badge);
        }

        List<Badge> resourceBadges = new ArrayList<Badge>();
        List<Badge> newBadges = new ArrayList<Badge>();
        // With no server data, every local badge with a positive count is returned for the user
        // and the resource list stays empty.
        if (serverBadges == null || serverBadges.isEmpty()) {
            for (Badge badge: localBadges) {
                if (badge.getCount() > 0) {
                    newBadges.add(badge);
                }
            }

        } else {
            // Holds one parent per badge id and is shared by both branches, so each id is turned
            // into a parent at most once.
            Map<String, Badge> typeBadgeMap = new HashMap<String, Badge>();
            for (ServerBadge serverBadge: serverBadges) {
                serverBadge.fixType();

                // Records still missing a group or type after fixType are skipped.
                if (serverBadge.getGroup() == null || serverBadge.getType() == null) {
                    continue;
                }

                // find matching resource
                Badge resourceBadge = idBadgeMap.get(serverBadge.getId());
                if (resourceBadge != null) {
                    // anyway, annual count counts
                    resourceBadge.annualCount = serverBadge.getAnnualCount();
                    // A zero local count means the badge was not earned locally. The server record
                    // becomes a user badge only if it has an earned date, and a resolved resource
                    // entry is added either way.
                    if (resourceBadge.getCount() == 0) {
                        // no local resource before
                        // save it to local db
                        if (serverBadge.getEarnedDate() != null) {
                            Badge newBadge = ServerBadgeMapper.toBadge(serverBadge);
                            newBadge.isDownloaded = true;
                            newBadges.add(newBadge);
                        }
                        addResolvedBadge(typeBadgeMap, resourceBadges, resourceBadge);

                    } else {
                        // resource exists in server and locally
                        resourceBadge.annualCount = serverBadge.getAnnualCount();
                        Badge parentBadge = typeBadgeMap.get(resourceBadge.getId());
                        if (parentBadge == null) {
                            // create a parent badge from the resource
                            BadgeRealmMapper.RealmBadgeMapper<? extends Badge> mapper = BadgeRealmMapper.MapperRegistry.mapperFor(resourceBadge.getType());
                            parentBadge = mapper.fromBadge(resourceBadge);
                            // Cached so later server records with the same id add their children
                            // to this same parent.
                            typeBadgeMap.put(resourceBadge.getId(), parentBadge);
                        }

                        /*
                         if serverBadge weekOfYear >= 0, it means it will provide extra weekly data
                         so serverBadge is a child badge,
                         add it to the resource parent badge
                         */

                        if (serverBadge.getWeekOfYear() >= 0) {
                            // create child badge
                            Badge childBadge = ServerBadgeMapper.toBadge(serverBadge);
                            childBadge.isDownloaded = true;
                            if (parentBadge != null) {
                                parentBadge.addChildBadge(childBadge);
                            } else {
                                /*
                                if not having a resource parent badge,
                                only remember the annual data part,
                                abandon all other weekly data.
                                 */
                                newBadges.add(resourceBadge);
                            }

                        }
                        // The contains check adds each parent to the user list once. Its annual
                        // count is taken from the first server record that reaches this point. For
                        // example, server records for weeks 3 and 4 of id X give one parent X with
                        // two children and one entry in the list.
                        if (parentBadge != null && !newBadges.contains(parentBadge)) {
                            parentBadge.annualCount = serverBadge.getAnnualCount();
                            newBadges.add(parentBadge);
                        }
                    }

                } else {
                    System.err.println("Strange case, "
                            +serverBadge + " exists on server but not in db, should ignore");
                }

            }

        }

        Map<String, List<Badge>> result = new HashMap<String, List<Badge>>();
        result.put("resource", resourceBadges);
        result.put(learnerId.toString(), newBadges);

        return result;
    }

    /**
     * A non-child badge is copied into the resource list as it is. A child badge is replaced by
     * the parent for its id, which is reused or created through the type mapper. The check on
     * put's return value stops a parent that is already in the map from being added twice.
     */
    private void addResolvedBadge(Map<String, Badge> typeBadgeMap,
                                  List<Badge> resourceBadgeList,
                                  Badge serverResolvedBadge) {
        Badge badge = copyBadge(serverResolvedBadge);
        if (serverResolvedBadge.isChild) {
            String type = serverResolvedBadge.getType();
            String id = serverResolvedBadge.getId();
            Badge parentBadge = typeBadgeMap.get(id);
            if (parentBadge == null) {
                // create a parent resolved type badge
                BadgeRealmMapper.RealmBadgeMapper<? extends Badge> mapper = BadgeRealmMapper.MapperRegistry.mapperFor(type);
                parentBadge = mapper.fromBadge(serverResolvedBadge);
            }

            if (parentBadge != null) {
                parentBadge.userId = serverResolvedBadge.userId;
                parentBadge.annualCount = serverResolvedBadge.getAnnualCount();
                if (typeBadgeMap.put(id, parentBadge) == parentBadge) {
                    // this parent is already in the resource list
                    return;
                }
                badge = parentBadge;
            }
        }

        // Resource entries never carry an earn date.
        badge.earnDate = null;
        resourceBadgeList.add(badge);
    }

    /**
     * The annual count, user id and order are copied after the copy constructor runs.
     */
    private Badge copyBadge(Badge badge) {
        Badge result = new Badge(badge);
        result.annualCount = badge.annualCount;
        result.userId = badge.userId;
        result.order = badge.order;
        return result;
    }
}
