package com.pelvivio.runner.dataset.badge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Merges badge groups by badge id.
 */
public class BadgeGroupMerger {

    /**
     * Returns the definitive badges that are missing from the downloaded group.
     */
    public static BadgeGroup mergeGroups(BadgeGroup definitiveGroup, BadgeGroup downloadedGroup) {
        return mergeGroupsInternal(definitiveGroup, downloadedGroup, true);
    }

    /**
     * Returns the definitive badges that are missing from the downloaded group or
     * were earned more times than their downloaded version (a weekly badge with new weeks).
     */
    public static BadgeGroup mergeGroupsWithChanges(BadgeGroup definitiveGroup, BadgeGroup downloadedGroup) {
        return mergeGroupsInternal(definitiveGroup, downloadedGroup, false);
    }

    /**
     * Merges a definitive badge group with a downloaded one.
     *
     * @param definitiveGroup
     *  the definitive version of the group.
     * @param downloadedGroup
     *  the downloaded version of the group.
     * @param ignoreChanges
     *  whether badges present in both groups are skipped even when earned more times.
     * @return null when the definitive group is null or empty, the definitive group when
     *  the downloaded group is null or empty, otherwise the merged group.
     */
    private static BadgeGroup mergeGroupsInternal(BadgeGroup definitiveGroup, BadgeGroup downloadedGroup, boolean ignoreChanges) {
        // A null or empty definitive group yields null. A null or empty downloaded group returns
        // the definitive group unchanged.
        if (definitiveGroup == null) {
            return null;
        } else if (definitiveGroup.badges.isEmpty()) {
            return null;
        } else if (downloadedGroup == null) {
            return definitiveGroup;
        } else if (downloadedGroup.badges.isEmpty()) {
            return definitiveGroup;
        }

        // The merged group takes its id and name from the downloaded group.
        Map<String,Badge> downloadedBadges = new HashMap<>();
        for (Badge badge : downloadedGroup.badges) {
            // If ids repeat, the last downloaded badge with that id wins.
            downloadedBadges.put(badge.getId(), badge);
        }

        BadgeGroup merged = new BadgeGroup();
        merged.setGroupId(downloadedGroup.getGroupId());
        merged.setGroupName(downloadedGroup.getGroupName());

        // Add the definitive badges that were not downloaded.
        for (Badge badge : definitiveGroup.badges) {
            if (!downloadedBadges.containsKey(badge.getId())) {
                merged.addBadge(badge);
            } else {
                // In changes mode, a definitive badge earned more times than its download is
                // included. Earn date, user id and show flag are the stored copy's own state, so
                // they are not compared.
                if (!ignoreChanges) {
                    Badge downloadedBadge = downloadedBadges.get(badge.getId());

                    // If the count grew, select the definitive badge.
                    if (badge.count > downloadedBadge.count) {
                        merged.addBadge(badge);
                    }
                }
            }
        }

        return merged;
    }

    /**
     * Flattens badges from all groups, keeping group order. A null list throws.
     */
    public static List<Badge> collectBadges(List<BadgeGroup> groups) {
        List<Badge> badges = new ArrayList<>();
        for (BadgeGroup badgeGroup : groups) {
            badges.addAll(badgeGroup.badges);
        }
        return badges;
    }
}
