/*
 * Declares storage operations for badges keyed by user name, covering stored and cached badge
 * lists, a progress record, versioned inserts, updates and deletion.
 */
package app.storage2;

import com.pelvivio.runner.dataset.badge.Badge;
import com.pelvivio.runner.dataset.badge.ResourceVersionRecord;

import java.util.List;

public interface BadgeDao {
    List<Badge> findBadges(String userName);

    void insertBadges(String userName, List<Badge> newBadges, String resourceKey, Integer version);

    void updateBadges(String userName, List<Badge> newlyEarnedBadges, boolean upToDate);

    List<Badge> findCachedBadges(String userName);

    ResourceVersionRecord findProgress(String userName);

    void deleteBadges(String userName);

    List<Badge> findBadgesByUser(String userName);
}
