/*
 * A local store of badges, kept per user id, that also holds the shared badge definitions and the
 * version they were saved for. Reads can merge the definitions with a user's earned badges. The
 * user's unsynced badges can be listed for upload and then marked, so the same badges are not sent
 * twice.
 */
package repository;

import com.pelvivio.runner.dataset.badge.Badge;
import com.pelvivio.runner.dataset.badge.ResourceVersionRecord;

import java.util.List;

/**
 * Local store of badges, per user id; the badge definitions are kept under the user id
 * "resource", with the version they were written for.
 */
public interface BadgeRepository {

    /**
     * Every resource badge, replaced by the user's own badge where the user has earned it.
     */
    List<Badge> getFullBadgeList(String userId);

    /**
     * The version stored under the resource key, or null when none is stored.
     */
    ResourceVersionRecord getResourceVersion(String resourceKey);

    /**
     * Marks the user's badges that were not yet uploaded as uploaded.
     */
    void markBadgesDownloaded(String userId);

    /**
     * All stored badges of the user.
     */
    List<Badge> getBadges(String userId);

    /**
     * The user's badges that were not yet uploaded.
     */
    List<Badge> getUnsyncedBadges(String userId);

    void saveBadges(String userId, List<Badge> newBadges, boolean downloaded);

    void saveResourceBadges(String userId, List<Badge> newBadges, String resourceKey, Integer badgeVersion);
}
